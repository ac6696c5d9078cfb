/*
 * A resource that also carries one subtitles string, null until setSubtitles is called.
 */
package it.dordalix.booktab.toc;

public class video extends resourceBase {
	
	
	private String subtitles; 

	public video()
	{
		super();
	}


	public void setSubtitles(String subtitles) {
		this.subtitles = subtitles;
	}


	public String getSubtitles() {
		return subtitles;
	}
}
