/*
 * Loads one media player per track name and starts tracks from a background thread that plays one
 * player at a time. Callers only record a request under requestLock and notify wakeLock. The
 * thread compares that request with the player it runs, stops and rewinds the old one, starts the
 * new one with the requested loop count, then sleeps until the request changes. After a stop
 * request it waits three seconds and releases every player.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements Runnable {
	/**
	 * An entry stays null when no format could be loaded for that track.
	 */
	private Player[] players;
	private volatile Player currentPlayer;
	private volatile Player requestedPlayer;
	private volatile int loopCount;
	private volatile boolean restartRequested;
	private boolean stopRequested;
	private Object wakeLock = new Object();
	private Object requestLock = new Object();

	public SoundPlayer (String[] trackNames) {
		players = new Player[trackNames.length];
		// Formats are tried in order, with each extension matched to the MIME type at the same
		// index.
		String[] extensions = {".amr", ".mp3"};
		String[] mimeTypes = {"audio/amr", "audio/mp3"};
		Player player;
		InputStream stream = null;
		for (int i = 0; i < trackNames.length; ++i) {
			// try each known format until one loads
			for (int j = 0; j < extensions.length; ++j) {
				try {
					stream = this
						.getClass()
						.getResourceAsStream("/" + trackNames[i] + extensions[j]);
					if (stream == null) continue;
					player = Manager.createPlayer(stream, mimeTypes[j]);
					player.realize();
					SoundPlayer.setVolume(player, 70);
					player.prefetch();
					this.players[i] = player;
				} catch (Exception e) {
					// A failed load moves on to the next format, and the finally block closes the
					// stream first.
					continue;
				} finally {
					if (stream != null) {
						try {
							stream.close();
						} catch (IOException e) {
						}
						stream = null;
					}
				}
				break;
			}
		}
		new Thread(this).start();
	}

	public final void raiseExplosionsVolume() {
		// Track index 2 goes from the default level of 70 up to 90.
		SoundPlayer.setVolume(players[2], 90);
	}

	private static void setVolume(Player player, int level) {
		try {
			VolumeControl control = (VolumeControl) player
				.getControl("javax.microedition.media.control.VolumeControl");
			if (control != null) {
				control.setMute(false);
				control.setLevel(level);
			}
		} catch (Exception e) {
		}
	}

	public final void selectTrack(int trackIndex) {
		synchronized (this.requestLock) {
			// Selecting the track already requested sets restartRequested, so the thread rewinds
			// and restarts it. The loop count is always reset to 1.
			if (this.requestedPlayer == this.players[trackIndex]) {
				this.restartRequested = true;
			} else {
				this.restartRequested = false;
				this.requestedPlayer = this.players[trackIndex];
			}
			this.loopCount = 1;
		}
		synchronized (this.wakeLock) {
			this.wakeLock.notifyAll();
		}
	}

	private static void resetPlayer(Player player) {
		// Stops and rewinds to the start, ignoring any failure.
		try {
			player.stop();
			player.setMediaTime(0);
		} catch (Exception e) {
		}
	}

	public final void requestStop() {
		this.requestedPlayer = null;
		synchronized (this.wakeLock) {
			this.stopRequested = true;
			this.wakeLock.notifyAll();
		}
	}

	public final void run() {
		do {
			Player player;
			int loops;
			synchronized (this.requestLock) {
				player = this.requestedPlayer;
				loops = this.loopCount;
				// Clearing currentPlayer makes the comparison below see a change, so the same
				// player is started again.
				if (this.restartRequested) {
					this.currentPlayer = null;
					this.restartRequested = false;
				}
			}
			if (player != this.currentPlayer) {
				if (player == null) {
					SoundPlayer.resetPlayer(this.currentPlayer);
					this.currentPlayer = null;
				} else {
					int attempts;
					if (this.currentPlayer != null) {
						SoundPlayer.resetPlayer(this.currentPlayer);
					}
					this.currentPlayer = player;
					// Only prefetched or started players are (re)started; players in any other
					// state are left alone.
					try { switch (player.getState()) {
						case Player.PREFETCHED: {
							player.setLoopCount(loops);
							player.start();
							break;
						}
						case Player.STARTED: {
							// already playing: rewind and wait until it is prefetched again
							SoundPlayer.resetPlayer(player);
							attempts = 0;
							// Polls up to about 21 times at 50 ms, then starts anyway.
							while (player.getState() != Player.PREFETCHED) {
								if (attempts++ >= 20) break;
								Thread.yield();
								try {
									Thread.sleep(50);
								} catch (Exception ex) {
								}
							}
							player.setLoopCount(loops);
							player.start();
						}
					}
					} catch (Exception exception) {
					}
				}
			}
			synchronized (this.wakeLock) {
				try {
					// Waits only if nothing changed since the snapshot, so a request made between
					// the snapshot and this point is not missed.
					if (!this.stopRequested && this.requestedPlayer == player && !this.restartRequested) {
						this.wakeLock.wait();
					}
				} catch (InterruptedException interruptedException) {
				}
			}
		} while (!this.stopRequested);
		try {
			// Delays three seconds after the stop request before stopping, deallocating and
			// closing each player, ignoring failures.
			Thread.sleep(3000L);
		} catch (Exception exception) {
		}
		for (int i = 0; i < this.players.length; ++i) {
			if (this.players[i] != null) {
				try {
					this.players[i].stop();
				} catch (MediaException mediaException) {
				}
				try {
					this.players[i].deallocate();
				} catch (Exception exception) {
				}
				try {
					this.players[i].close();
				} catch (Exception exception) {
				}
				this.players[i] = null;
			}
		}
		this.players = null;
		System.gc();
	}
}
