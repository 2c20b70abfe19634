/*
 * Captures audio from one sound device and plays audio to another, passing both directions through
 * events raised on a BA object. Initialize opens both lines with one shared signed little-endian
 * format. startRecorder runs a Recorder thread that raises "datareceived" events carrying 256-byte
 * blocks. writeData queues byte arrays that a Player thread writes to the output line. The stop
 * methods close the lines and the start methods reopen them, so a stop/start pair works without a
 * new Initialize; device listing and IP helpers are independent of that state.
 */
package ro.lanbelio.jaudiostreamer;

import anywheresoftware.b4a.BA;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

@BA.Author("Alex Doe")
@BA.ShortName("AudioStreamer")
@BA.Version(1.0f)
public class AudioStreamer
{
	private TargetDataLine linein = null; 
	private SourceDataLine lineout = null;
	private String lastException;
	private boolean isInitialized;
	AudioFormat format;
	private BA ba;
	Mixer portMixer;
	private Recorder recorder;
	private Player player;
	private Thread recThread;
	private Thread playThread;
	private boolean isConnected = false;
	/**
	 * Sizes requested when a line is opened, so a change after Initialize only applies when a
	 * start method reopens a line that a stop method closed.
	 */
	public int RecorderBufferSize  = 4096;	
	private String evName;
	/**
	 * Channel counts to pass as the last argument of Initialize.
	 */
	public final int CH_MONO = 1;
	public final int CH_STEREO = 2;
	public int PlaybackBufferSize = 4096;
	
	/**
	 * The device ids are indexes into AudioSystem.getMixerInfo(), the same numbers reported as
	 * devID by the device-listing methods. Output is opened before input, and a failed input open
	 * closes the output again; any failure raises an "error" event and returns false with
	 * isInitialized left unchanged.
	 */
	public boolean Initialize(BA ba_,String event_name,int in_dev_id,int out_dev_id,int freq, int bits, int channel)
	{
		 ba = ba_;
		 evName = event_name.toLowerCase();
		 //1 mono, 2 stereo
		 format = new AudioFormat(freq, bits, channel, true, false);
		 Mixer.Info[] mixerInfo = AudioSystem.getMixerInfo();
		 Mixer mixerIn = AudioSystem.getMixer(mixerInfo[in_dev_id]);
		 Mixer mixerOut = AudioSystem.getMixer(mixerInfo[out_dev_id]);
		 DataLine.Info infoIn = new DataLine.Info(TargetDataLine.class, format);
		 DataLine.Info infoOut = new DataLine.Info(SourceDataLine.class, format);
		 try {
			linein = (TargetDataLine) mixerIn.getLine(infoIn);
		} catch (LineUnavailableException e) {
			callbackString("error", "LineIn Error: " + e.toString());
			return false;
		}
		 try {
			
			 lineout = (SourceDataLine) mixerOut.getLine(infoOut);
			 lineout.open(format, PlaybackBufferSize);
		} catch (LineUnavailableException e) {
			callbackString("error", "Open LineOut Error: " + e.toString());
			return false;
		}
		 try {			
			
			 linein.open(format, RecorderBufferSize);
		} catch (LineUnavailableException e) {
			lineout.close();
			callbackString("error", "Open LineIn Error: " + e.toString());
			return false;
		}
		
		 isInitialized = true;
		return true;
	}
	
	public boolean IsInitialized()
	{
		return isInitialized;
	}
	
	/**
	 * The event raised is the lowercased event name plus "_" plus ev, for example "myaudio_error";
	 * error texts are also kept for getLastException even when ba is null.
	 */
	void callbackString(String ev,String val)
	{
		if(ev.equals("error")) lastException = val;
		if(ba!=null)
		{
			ba.raiseEventFromDifferentThread(this, null, 0, evName +"_" + ev, false,new Object[]{val});	
		}
	}
	
	public void muteLineOut(Boolean mute)
	{
		BooleanControl muteControl = 
			    (BooleanControl)lineout.getControl(BooleanControl.Type.MUTE); 
		 if (muteControl != null) 
		 {  
		     muteControl.setValue(mute);  
		 } 
	}
	
	/**
	 * Reports the size the line actually chose, which may differ from RecorderBufferSize.
	 */
	public int getLineInBufferSize()
	{
		return linein.getBufferSize();
	}
	
	public int getLineOutBufferSize()
	{
		return lineout.getBufferSize();
	}
	
	/**
	 * One entry is added per target data line, so a mixer with two such lines yields two entries
	 * with the same devID and lineIDs giving each line's position in that mixer.
	 */
	public List<aDevice> getRecordingDevices() throws LineUnavailableException,
	NoSuchFieldException 
	{
		Mixer.Info[] mixerInfo = AudioSystem.getMixerInfo();
		List<aDevice> devices = new ArrayList<aDevice>();
		for (int dev_cnt = 0; dev_cnt < mixerInfo.length; dev_cnt++) 
		{
			Mixer mixerIn = AudioSystem.getMixer(mixerInfo[dev_cnt]);
			Line.Info[] lineInfo = mixerIn.getTargetLineInfo();
			for(int line_cnt =0; line_cnt < lineInfo.length; line_cnt++)
			{
				if(lineInfo[line_cnt].getLineClass().equals(TargetDataLine.class))
				{
					aDevice dev = new aDevice();
					dev.devID = dev_cnt;
					dev.lineID = line_cnt;
					dev.devName = mixerInfo[dev_cnt].getName();
					dev.devDescription = mixerInfo[dev_cnt].getDescription();
					devices.add(dev);
				}
			}
		}
		return devices;
	}
	public List<aDevice> getPlaybackDevices() throws LineUnavailableException,
	NoSuchFieldException 
	{
		Mixer.Info[] mixerInfo = AudioSystem.getMixerInfo();
		List<aDevice> devices = new ArrayList<aDevice>();
		for (int dev_cnt = 0; dev_cnt < mixerInfo.length; dev_cnt++) 
		{
			Mixer mixerOut = AudioSystem.getMixer(mixerInfo[dev_cnt]);
			Line.Info[] lineInfo = mixerOut.getSourceLineInfo();
			for(int line_cnt =0; line_cnt < lineInfo.length; line_cnt++)
			{
				if(lineInfo[line_cnt].getLineClass().equals(SourceDataLine.class))
				{
					aDevice dev = new aDevice();
					dev.devID = dev_cnt;
					dev.lineID = line_cnt;
					dev.devName = mixerInfo[dev_cnt].getName();
					dev.devDescription = mixerInfo[dev_cnt].getDescription();
					devices.add(dev);
				}
			}
		}
		return devices;
	}
	
	/**
	 * Only has an effect after Initialize, while the recorder has set isConnected and a player
	 * exists.
	 */
	public void clearQueue()
	{
		if(ba !=null)
		{
			if(isConnected && player != null)
			{
				player.clearqueue();
			}
		}
	}
	
	/**
	 * Maps a percentage to decibels as 20·log10(value/100): 100 gives 0 dB and 50 gives about
	 * -6.02 dB. Zero gives negative infinity, which the clamp turns into -80. The value 999 is
	 * returned when the line has no master gain control.
	 */
	public float VolumeRecorder(float value)
	{	
		if(linein.isControlSupported(FloatControl.Type.MASTER_GAIN))
		{
			FloatControl gainControl = (FloatControl) linein.getControl(FloatControl.Type.MASTER_GAIN);
			//(decibels)=20⋅\log_{10}(amplitudeRatio)
			float amplitudeRatio = value / 100;
			float db =(float) (Math.log(amplitudeRatio) / Math.log(10) * 20);
			if (db < -80) db = -80;
			gainControl.setValue(db);
			return db;
		}
		else
		{
			return 999;
		}
	}
	
	public float VolumePlayer(float value)
	{	
		if(lineout.isControlSupported(FloatControl.Type.MASTER_GAIN))
		{
			FloatControl gainControl = (FloatControl) lineout.getControl(FloatControl.Type.MASTER_GAIN);
			//(decibels)=20⋅\log_{10}(amplitudeRatio)
			float amplitudeRatio = value / 100;
			float db =(float) (Math.log(amplitudeRatio) / Math.log(10) * 20);
			if (db < -80) db = -80;
			gainControl.setValue(db);
			return db;
		}
		else
		{
			return 999;
		}
	}
	
	public String getLastException()
	{
		return lastException;
	}
	
	/**
	 * Returns the number of bytes that can be read without blocking, not a flag.
	 */
	public int isRecorderAvailable()
	{
		return linein.available();
	}
	
	public int isPlayerAvailable()
	{
		return lineout.available();
	}
	
	public void flushRecorder()
	{
		linein.flush();
	}
	
	public void flushPlayer()
	{
		// Discards both the audio buffered in the line and any chunks still waiting in the
		// player's queue.
		lineout.flush();
		if(player != null) player.clearqueue();
	}
	
	public void startRecorder() throws LineUnavailableException
	{
		// stopRecorder closes the line, so it is opened again here.
		if(!linein.isOpen()) linein.open(format, RecorderBufferSize);
		recorder = new Recorder();
		recThread = new Thread(recorder);
		linein.start();
		// Set before the thread starts so the Recorder loop condition already holds when run
		// begins.
		isConnected = true;
		recThread.setDaemon(true);
		recThread.start();
	}
	
	public void stopRecorder()
	{
		// Cleared first so the Recorder loop condition fails; closing the line makes a pending
		// read return so the thread can see working is false.
		isConnected = false;
		if(recorder!=null)  //not null
		{
			recorder.working = false;
			recThread.interrupt();
			linein.flush();
			linein.stop();
			linein.close();
		}
		recorder = null;
	}
	
	public void startPlayer() throws LineUnavailableException
	{
		// Stops any previous player so only one thread drains the queue; stopPlayer closes the line,
		// so it is opened again here.
		stopPlayer();
		if(!lineout.isOpen()) lineout.open(format, PlaybackBufferSize);
		player = new Player();
		lineout.start();
		playThread = new Thread(player);
		playThread.setDaemon(true);
		playThread.start();
	}
	
	public void stopPlayer()
	{
		if(player!=null)
		{
			player.working = false;
			// When called on the playback thread itself, interrupting is skipped and the cleared
			// working flag ends its loop.
			if(Thread.currentThread() != playThread)
				playThread.interrupt();
			lineout.flush();
			lineout.stop();
			lineout.close();
			player = null;
		}
	}
	
	/**
	 * Never blocks the caller: a full queue refuses the array. Without a running player the
	 * exception is reported as two "error" events, leaving lastException set to the exception
	 * text.
	 */
	public void writeData(byte[] b)
	{
		try 
		{
			player.put(b);
		} 
		catch (Exception e) 
		{
			callbackString("error", "WriteData Error: ");
			callbackString("error", e.toString());
		}
	}
	
	public boolean validateIP(String ip) 
	{
		if (ip == null || ip.isEmpty())
			return false;
		ip = ip.trim();
		if ((ip.length() < 6) & (ip.length() > 15))
			return false;
		try 
		{
			Pattern pattern = Pattern
					.compile("^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$");
			Matcher matcher = pattern.matcher(ip);
			return matcher.matches();
		}
		catch
		(PatternSyntaxException ex)
		{
			return false;
		}
	} 

	class Recorder implements Runnable
	{
		volatile boolean working = true;
		
		public void run()
		{
			while(isConnected && working) 
			{
				try 
				{
					// A fresh array per block means an event handler never sees its data
					// overwritten by the next read.
					byte[] buffer = new byte[256]; // the size of buffer 
			        int filled = 0;	        
			        while(filled!=buffer.length && working)
			        {
			        	// read may return fewer bytes than asked, so this loops until all 256
			        	// bytes are filled; each event therefore carries exactly 256 bytes. A read on a
			        	// line that stopRecorder closed returns 0, so working ends the loop then.
			        	filled += linein.read(buffer, filled, buffer.length - filled); 
			        }
					// Checked again so a block completed after a stop is not delivered.
					if(ba!=null && working)
					{
						ba.raiseEventFromDifferentThread(AudioStreamer.this, null, 0,evName +"_datareceived", false,new Object[]{buffer});
					}
				}
				catch (Exception e)
				{
					// Any failure ends the loop and clears isConnected.
					callbackString("error", "Recorder Error: " + e.getMessage());
					working = false;
					isConnected = false;
					break;					
				}
			}
		}
	}
	
	class Player implements Runnable
	{
		/**
		 * Holds at most 64 pending arrays between writeData and the playback thread.
		 */
		private final ArrayBlockingQueue<byte[]> queue;
		volatile boolean working = true;
		
		Player()
		{
			int capacity = 64; 
			queue = new ArrayBlockingQueue<byte[]>(capacity);
		}
		
		public void run()
		{			
			while(working) 
			{
				try 
				{
					// Blocks until data arrives; the interrupt from stopPlayer breaks this wait
					// and ends the loop.
					byte[] b = queue.take();
					lineout.write(b, 0, b.length);
					// The event text is the free queue slots and the bytes the line can take
					// without blocking, for example "60 / 2048".
					ba.raiseEventFromDifferentThread(AudioStreamer.this, null, 0,evName +"_playavailable", false,new Object[]{queue.remainingCapacity() + " / " + lineout.available()});
					
				}
				catch(InterruptedException ex)	
				{
					working = false;
				}
			}
		}
		
		public boolean put(byte[] b)
		{
			// Returns false immediately instead of waiting when all 64 slots are taken.
			return queue.offer(b);
		}
		
		public void clearqueue()
		{
			queue.clear();
		}
	}	
	
	public List<String> getAllLocalIPs() throws LineUnavailableException,
			NoSuchFieldException 
	{		
		List<String> ips = new ArrayList<String>();
		try {
			Enumeration<NetworkInterface> nis = NetworkInterface
					.getNetworkInterfaces();
			while (nis.hasMoreElements()) 
			{
				NetworkInterface ni = nis.nextElement();
				Enumeration<InetAddress> nias = ni
						.getInetAddresses();
				while (nias.hasMoreElements()) 
				{
					InetAddress ia = nias
							.nextElement();
					ips.add(ia.toString());					
				}
			}
		} catch (SocketException e) 
		{
			// The list gathered before the failure is still returned.
			callbackString("error","GetLocalIPs Error: " + e.getMessage());
		}
		return ips;
	}
}
