package calviVel;

/**
 * A remote peer and the bytes uploaded to it, from which its upload rate is measured.
 */
public class Peer {

	private long uploaded = 0;
	private long lastReset = System.currentTimeMillis();

	/**
	 * Counts bytes sent to this peer.
	 */
	public synchronized void addUploaded(int bytes) {
		uploaded += bytes;
	}

	/**
	 * Upload rate to this peer in bytes per second since the last reset, e.g. 2048 bytes in 2
	 * seconds gives 1024. With reset true, the count starts again from now.
	 */
	public synchronized float getULRate(boolean reset) {
		long now = System.currentTimeMillis();
		long elapsed = Math.max(now - lastReset, 1);
		float rate = uploaded * 1000f / elapsed;
		if (reset) {
			uploaded = 0;
			lastReset = now;
		}
		return rate;
	}
}
