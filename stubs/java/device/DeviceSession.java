/*
 * Device stand-in: a phone session under Robolectric. It starts the app from its launcher and
 * reads one command a line from standard input, printing the screen after each. Not the app.
 */
package device;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RendererSurface.class)
public class DeviceSession {

	static final String HELP = "commands: click <id> [child] | type <id> <text> | item <id> <position> | long <list-id> <position> | tap <list-id> <position> <id>"
			+ " | touch <id> <x> <y> | double <id> <x> <y> | drag <id> <x1> <y1> <x2> <y2> | pinch <id> <x> <y> <from> <to>"
			+ " | menu | pick <menu-item-id> | back | wait <seconds> | shot <file.png> | start <Activity> [camera index] | quit";

	@Test
	public void session() throws Exception {
		Phone phone = new Phone().start();
		System.out.println(HELP);
		System.out.print(phone.screen());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String line;
		while ((line = in.readLine()) != null) {
			String[] word = line.trim().split("\\s+", 3);
			String[] n = line.trim().split("\\s+");
			try {
				switch (word[0]) {
				case "": continue;
				case "quit": return;
				case "click": if (word.length > 2) phone.click(word[1], Integer.parseInt(word[2])); else phone.click(word[1]); break;
				case "tap": phone.click(n[1], Integer.parseInt(n[2]), n[3]); break;
				case "type": phone.type(word[1], word.length > 2 ? word[2] : ""); break;
				case "item": phone.item(word[1], Integer.parseInt(word[2])); break;
				case "long": phone.longPress(word[1], Integer.parseInt(word[2])); break;
				case "touch": phone.touch(n[1], Integer.parseInt(n[2]), Integer.parseInt(n[3])); break;
				case "double": phone.doubleTap(n[1], Integer.parseInt(n[2]), Integer.parseInt(n[3])); break;
				case "drag": phone.drag(n[1], Integer.parseInt(n[2]), Integer.parseInt(n[3]), Integer.parseInt(n[4]), Integer.parseInt(n[5])); break;
				case "pinch": phone.pinch(n[1], Integer.parseInt(n[2]), Integer.parseInt(n[3]), Integer.parseInt(n[4]), Integer.parseInt(n[5])); break;
				case "menu": phone.menu(); break;
				case "pick": phone.pick(word[1]); break;
				case "back": phone.back(); break;
				case "rotate": phone.rotate(); break;
				case "wait": phone.settle((long) (Double.parseDouble(word[1]) * 1000)); break;
				case "shot": phone.shot(word[1]); System.out.println("saved " + word[1]); break;
				case "start": phone.startActivity(word[1], word.length > 2 ? Integer.valueOf(word[2]) : null); break;
				default: System.out.println(HELP); continue;
				}
			} catch (RuntimeException e) {
				System.out.println("! " + e);
			}
			System.out.print(phone.screen());
		}
	}
}
