// The example: does the B4J program's part. It records from the first recording device and plays
// each recorded buffer on the first playback device, as a streaming program does across the network.
package b4j.example;

import anywheresoftware.b4a.BA;

import java.util.List;

import ro.lanbelio.jaudiostreamer.AudioStreamer;
import ro.lanbelio.jaudiostreamer.aDevice;

public class Main
{
	private final AudioStreamer audio = new AudioStreamer();
	private int buffers;
	/**
	 * Volatile so that run's wait loop sees the counts written by the event methods, whichever
	 * thread raises the events.
	 */
	private volatile int recorded;
	private volatile int played;
	private volatile int errors;

	public static void main(String[] args) throws Exception
	{
		Main main = new Main();
		// args[0] is required: the number of buffers to record before stopping. A missing or
		// non-numeric argument throws before any device is opened.
		main.buffers = Integer.parseInt(args[0]);
		main.run();
	}

	private void run() throws Exception
	{
		List<aDevice> recording = audio.getRecordingDevices();
		List<aDevice> playback = audio.getPlaybackDevices();
		for (aDevice dev : recording)
			System.out.println("recording device " + dev.devID + ": " + dev.devName + ", " + dev.devDescription);
		for (aDevice dev : playback)
			System.out.println("playback device " + dev.devID + ": " + dev.devName + ", " + dev.devDescription);
		// Takes the first device of each list, so an empty list throws here. The format is 8000
		// Hz, 16-bit, mono. If initialisation fails, run returns without starting anything.
		if (!audio.Initialize(new BA(this), "audio", recording.get(0).devID, playback.get(0).devID, 8000, 16,
				audio.CH_MONO))
			return;
		// The player starts first so the first recorded buffer has a player to write into;
		// writeData with no player raises an error.
		audio.startPlayer();
		audio.startRecorder();
		while (recorded < buffers && errors == 0)
			Thread.sleep(100);
		// Gives the player half a second to play the last buffers it was given, so played can
		// still end below recorded.
		Thread.sleep(500);
		audio.stopPlayer();
		System.out.println("recorded " + recorded + " buffers, played " + played);
	}

	public void audio_datareceived(byte[] buffer)
	{
		// Pre-increment: with buffers = 3, the third call stops the recorder, and that buffer is
		// still written below.
		if (++recorded == buffers)
			audio.stopRecorder();
		audio.writeData(buffer);
	}

	public void audio_playavailable(String free)
	{
		played++;
	}

	public void audio_error(String error)
	{
		errors++;
		System.out.println("error: " + error);
	}
}
