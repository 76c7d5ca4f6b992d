/*
 * Media decoder stand-in (the device's part, not the app): Robolectric's MediaPlayer plays only
 * media it is told about. This one takes any data source, prints it and plays nothing: it is
 * prepared at once, shows no frames, and since no data arrives the stream ends after NO_DATA_MS
 * of the main looper's clock (the app then gets onCompletion, as from a real decoder whose
 * stream stops). Phone.start() installs it; Robolectric resets it after each test.
 */
package device;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class MediaDecoder {

	/** How long a stream without data plays before it ends. */
	public static final int NO_DATA_MS = 5000;

	/** The data sources handed to the decoder since it was installed, in order. */
	public static final List<String> sources = new CopyOnWriteArrayList<>();

	public static void install() {
		sources.clear();
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sources.add(name(source));
			System.out.println("decoder: playing " + name(source) + " (no data, ends in " + NO_DATA_MS / 1000 + " s)");
			// Every source lasts NO_DATA_MS with no preparation delay, however long the real media
			// is.
			return new ShadowMediaPlayer.MediaInfo(NO_DATA_MS, 0);
		});
	}

	/** The URL or path the app handed over. */
	private static String name(DataSource source) {
		try {
			Field field = DataSource.class.getDeclaredField("dataSource");
			field.setAccessible(true);
			return String.valueOf(field.get(source));
		} catch (ReflectiveOperationException e) {
			return String.valueOf(source);
		}
	}
}
