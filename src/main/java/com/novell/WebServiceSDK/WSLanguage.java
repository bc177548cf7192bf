/*
 * Holds a language, an optional country and a quality, fixed at construction and only read back.
 */
package com.novell.WebServiceSDK;

/**
 *  One entry of the language list given to WebService.setLanguage.
 */
public class WSLanguage
{
	private String m_language;
	private String m_country;
	private float m_quality;

	/**
	* @param language the ISO language code, e.g. "de"
	* @param country the ISO country code, e.g. "DE", or null
	* @param quality the preference sent with it, e.g. 0.5
	*/
	public WSLanguage( String language, String country, float quality )
	{
		m_language = language;
		m_country = country;
		// No range check is made; WebServiceTest expects ("da", null, 0.5f) to show up as
		// "da;q=0.5" and a quality of 1f as "q=1.0".
		m_quality = quality;
	}

	public String getLanguage()
	{
		return m_language;
	}

	public String getCountry()
	{
		return m_country;
	}

	public float getQuality()
	{
		return m_quality;
	}
}
