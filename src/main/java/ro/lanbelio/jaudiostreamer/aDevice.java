/*
 * Plain record for one listed audio device: its ids, name and description, held in public fields.
 */
package ro.lanbelio.jaudiostreamer;

public class aDevice
{
	public int devID;
	public int lineID;
	public String devName;
	public String devDescription;
}
