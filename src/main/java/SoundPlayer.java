/*
 * Loads one player per sound name, then plays sounds one at a time through a single current
 * player. Indices 1 and 2 count as music and need musicOn; the rest are effects and need sfxOn.
 * Switching away from a music track stops it first; otherwise a player that is still running
 * blocks the new one.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer {

	private Player current;

	public Player[] players;

	private Player pending;

	private int currentIndex;

	private int loopCount = 1;

	public static boolean musicOn = false;

	public static boolean sfxOn = false;

	public static final boolean ready = true;

	private boolean needsStop = false;

	/**
	 * A slot stays null when none of the formats loads, and play skips such slots.
	 */
	public SoundPlayer(String[] files) {
		this.players = new Player[files.length];
		for (int i = 0; i < files.length; i++) {
			this.players[i] = this.createPlayer(files[i]);
		}
	}

	public Player createPlayer(String file) {
		String[] mime = { "audio/midi", "audio/amr", "audio/x-wav",
				"audio/mmf" };
		String[] ext = { ".mid", ".amr", ".wav", ".mmf" };
		Player result = null;
		// try each supported format until one loads
		for (int i = 0; result == null && i < mime.length; i++) {
			InputStream stream = null;
			try {
				// The resource name is the file name plus each extension in turn, so for a file
				// named boom it tries boom.mid first and keeps the first one that loads.
				stream = this.getClass().getResourceAsStream(file + ext[i]);
				result = Manager.createPlayer(stream, mime[i]);
				result.prefetch();
				result.realize();
			} catch (Exception localException) {
				// a format that does not load lets go of its player and stream
				try {
					if (result != null) {
						result.close();
					}
					stream.close();
				} catch (Exception e) {
				}
				result = null;
			}
		}
		return result;
	}

	public void release() {
		stopCurrent();
		for (int i = 0; i < this.players.length; i++) {
			if (this.players[i] != null) {
				this.players[i].close();
			}
		}
		this.players = null;
	}

	public boolean isPlaying() {
		if (this.current != null) {
			// A loop count of -1 repeats without end, so the sound counts as playing without
			// asking the player's state.
			if (this.loopCount == -1)
				return true;
			if (this.current.getState() == Player.STARTED) {
				return true;
			}
		}
		return false;
	}

	private boolean startPlayer(Player p) {
		if (this.needsStop) {
			stopCurrent();
			this.needsStop = false;
		}

		// A sound that is still running is not interrupted: the new request is dropped and false
		// is returned.
		if (this.current != null) {
			if (this.current.getState() == Player.STARTED) {
				return false;
			}
		}
		try {
			p.setLoopCount(this.loopCount);
			p.start();
			this.current = p;
			return true;
		} catch (MediaException m) {
			// Setting current first lets stopCurrent clear it after a failed start.
			this.current = p;
			stopCurrent();
		}
		return false;
	}

	public void play(int index, int times) {
		if (this.players[index] == null) {
			return;
		}
		// indices 1 and 2 are music tracks, the rest are sound effects
		if ((index != 1) && (index != 2)) {
			if (!sfxOn)
				return;
		} else if (!musicOn) {
			return;
		}
		// For example, with music 1 current, play(5, 1) sets needsStop, so the music stops before
		// the effect starts.
		if ((index != this.currentIndex)
				&& ((this.currentIndex == 1) || (this.currentIndex == 2)))
			this.needsStop = true;
		this.loopCount = times;
		this.pending = this.players[index];
		this.currentIndex = index;
		startPlayer(this.pending);
	}

	public void onIndexChanged(int index) {
	}

	public void stopCurrent() {
		if (this.current != null) {
			if (this.current.getState() == Player.STARTED) {
				try {
					this.current.stop();
				} catch (MediaException e) {
				}
			}
			this.current = null;
		}
	}
}
