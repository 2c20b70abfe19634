/*
 * Tests AudioStreamer on a configured sound device whose capture side yields the bytes of
 * target/line-in.raw and whose playback side writes target/line-out.raw. Each test gets a fresh
 * streamer and fresh queues. The three public event methods, which BA finds by name, push each
 * event's argument into a blocking queue, and the tests wait for events by polling those queues
 * with a five-second timeout. The class setup writes one fixed 4096-byte pattern that recording
 * tests compare against and playback tests write back out.
 */
package ro.lanbelio.jaudiostreamer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import anywheresoftware.b4a.BA;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioSystem;

import org.junit.BeforeClass;
import org.junit.Test;

// Runs on the stand-in sound card of stubs/asound.conf, which the build points ALSA at.
public class AudioStreamerTest
{
	private static final Path LINE_IN = Paths.get("target/line-in.raw");
	private static final Path LINE_OUT = Paths.get("target/line-out.raw");
	/**
	 * Shared by every test; the open-failure test deletes the file and then rewrites it from this
	 * array.
	 */
	private static final byte[] RECORDED = new byte[4096];

	/**
	 * poll returns null when no event arrives within its timeout, so a missing event surfaces at
	 * the next assertion or dereference.
	 */
	private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();
	private final BlockingQueue<String> played = new LinkedBlockingQueue<String>();
	private final BlockingQueue<String> errors = new LinkedBlockingQueue<String>();
	private final AudioStreamer audio = new AudioStreamer();

	@BeforeClass
	public static void makeLineIn() throws Exception
	{
		// The line-in must exist before Java Sound first lists its mixers.
		for (int i = 0; i < RECORDED.length; i++)
			RECORDED[i] = (byte) (i * 7 + i / 256);
		// Creates target when it does not exist yet, so the write below cannot fail on a missing
		// directory.
		Files.createDirectories(LINE_IN.getParent());
		Files.write(LINE_IN, RECORDED);
	}

	public void audio_datareceived(byte[] buffer)
	{
		received.add(buffer);
	}

	public void audio_playavailable(String free)
	{
		played.add(free);
	}

	public void audio_error(String error)
	{
		errors.add(error);
	}

	private boolean initialize()
	{
		// Device 0 for both lines, 8000 Hz, 16-bit, mono. BA matches event names ignoring case, so
		// the "Audio" prefix still reaches the lower-case methods above.
		return audio.Initialize(new BA(this), "Audio", 0, 0, 8000, 16, audio.CH_MONO);
	}

	@Test
	public void listsTheDevicesOfEachMixer() throws Exception
	{
		for (List<aDevice> devices : Arrays.asList(audio.getRecordingDevices(), audio.getPlaybackDevices()))
		{
			// Only one mixer is configured, so each list holds one device, and its name and
			// description come from mixer 0.
			assertEquals(1, devices.size());
			assertEquals(0, devices.get(0).devID);
			assertEquals(0, devices.get(0).lineID);
			assertEquals(AudioSystem.getMixerInfo()[0].getName(), devices.get(0).devName);
			assertEquals(AudioSystem.getMixerInfo()[0].getDescription(), devices.get(0).devDescription);
		}
	}

	@Test
	public void opensBothLinesWithTheirBufferSizes()
	{
		audio.RecorderBufferSize = 2048;
		audio.PlaybackBufferSize = 1024;
		assertTrue(initialize());
		assertTrue(audio.IsInitialized());
		// The getters report the sizes the lines actually opened with, not just the fields set
		// above.
		assertEquals(2048, audio.getLineInBufferSize());
		assertEquals(1024, audio.getLineOutBufferSize());
	}

	@Test
	public void failsWhenTheLineInCannotOpen() throws Exception
	{
		// With the file gone the line-in cannot open; the finally block restores it so later tests
		// can record.
		Files.delete(LINE_IN);
		try
		{
			assertFalse(initialize());
			assertFalse(audio.IsInitialized());
			assertTrue(errors.poll().startsWith("Open LineIn Error: javax.sound.sampled.LineUnavailableException"));
		}
		finally
		{
			Files.write(LINE_IN, RECORDED);
		}
	}

	@Test
	public void recordsTheLineInInBuffersOf256Bytes() throws Exception
	{
		assertTrue(initialize());
		audio.startRecorder();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// 4096 / 256 gives 16 buffers to collect, and each one must be exactly 256 bytes.
		while (bytes.size() < RECORDED.length)
		{
			byte[] buffer = received.poll(5, TimeUnit.SECONDS);
			assertEquals(256, buffer.length);
			bytes.write(buffer);
		}
		audio.stopRecorder();
		assertArrayEquals(RECORDED, bytes.toByteArray());
	}

	@Test
	public void recordsAgainAfterStop() throws Exception
	{
		assertTrue(initialize());
		audio.startRecorder();
		byte[] first = received.poll(5, TimeUnit.SECONDS);
		audio.stopRecorder();
		audio.startRecorder();
		// No player was started, so there is no queue to clear.
		audio.clearQueue();
		// The line-in is read from its start again, after what was raised before the stop.
		byte[] buffer;
		// Skips buffers raised before the stop until one equals the first buffer, which shows
		// reading restarted at the file's start. A null poll ends the loop and fails the check
		// below.
		do
			buffer = received.poll(5, TimeUnit.SECONDS);
		while (buffer != null && !Arrays.equals(first, buffer));
		assertNotNull(buffer);
		audio.stopRecorder();
	}

	@Test
	public void playsWrittenBuffersInOrder() throws Exception
	{
		assertTrue(initialize());
		audio.startPlayer();
		// A second start stops the first player, which closes the line, and plays on.
		audio.startPlayer();
		audio.writeData(Arrays.copyOfRange(RECORDED, 0, 512));
		audio.writeData(Arrays.copyOfRange(RECORDED, 512, 1024));
		// Each play event carries two digit runs in the form "N / M". Polling twice waits for both
		// writes before the player is stopped.
		assertTrue(played.poll(5, TimeUnit.SECONDS).matches("\\d+ / \\d+"));
		played.poll(5, TimeUnit.SECONDS);
		audio.stopPlayer();
		// The output file must hold exactly the first 1024 bytes, in the order they were written.
		assertArrayEquals(Arrays.copyOf(RECORDED, 1024), Files.readAllBytes(LINE_OUT));
	}

	@Test
	public void writeDataWithoutPlayerRaisesTheLastException()
	{
		assertTrue(initialize());
		audio.writeData(new byte[256]);
		// One failed write raises two errors: a prefix with an empty message, then the exception
		// text, which getLastException also returns.
		assertEquals("WriteData Error: ", errors.poll());
		String last = errors.poll();
		assertTrue(last.startsWith("java.lang.NullPointerException"));
		assertEquals(last, audio.getLastException());
	}

	@Test
	public void setsTheVolumeInDecibels()
	{
		assertTrue(initialize());
		// 50 percent matches 20·log10(0.5) = −6.0206 dB; 0 percent is floored at −80 dB rather
		// than minus infinity.
		assertEquals(-6.0206, audio.VolumePlayer(50), 0.0001);
		assertEquals(-80, audio.VolumePlayer(0), 0);
		assertEquals(999, audio.VolumeRecorder(50), 0);
	}

	@Test
	public void mutedLineOutPlaysSilence() throws Exception
	{
		byte[] sound = Arrays.copyOfRange(RECORDED, 0, 512);
		assertTrue(initialize());
		audio.startPlayer();
		audio.muteLineOut(true);
		audio.writeData(sound);
		played.poll(5, TimeUnit.SECONDS);
		audio.muteLineOut(false);
		audio.writeData(sound);
		played.poll(5, TimeUnit.SECONDS);
		audio.stopPlayer();
		byte[] out = Files.readAllBytes(LINE_OUT);
		// The muted write comes out as 512 zero bytes, while the unmuted write that follows passes
		// through unchanged.
		assertArrayEquals(new byte[512], Arrays.copyOfRange(out, 0, 512));
		assertArrayEquals(sound, Arrays.copyOfRange(out, 512, out.length));
	}

	@Test
	public void validatesDottedIPv4Addresses()
	{
		// Surrounding spaces are trimmed before checking; an octet of 256 is out of range, and an
		// empty string is rejected.
		assertTrue(audio.validateIP(" 192.168.0.255 "));
		assertFalse(audio.validateIP("192.168.0.256"));
		assertFalse(audio.validateIP(""));
	}

	@Test
	public void listsTheLoopbackAddress() throws Exception
	{
		// Addresses appear in InetAddress's string form, hence the leading slash.
		assertTrue(audio.getAllLocalIPs().contains("/127.0.0.1"));
	}
}
