/*
 * Each pass sleeps 25 ms of real time and then advances Robolectric's clock 25 ms, so 40 passes
 * make one second. Pass 80, two seconds in, prints the loading state again.
 */
package alranix.ufo;

import org.junit.Test;

/**
 * Starts the app's launcher screen under Robolectric and keeps it running, its clock in step with
 * real time, for -Dseconds (30 by default): mvn test -Dtest=Launch
 */
public class Launch extends AppTest {
	@Test
	public void launch() throws Exception {
		System.out.println("started " + home.getLocalClassName() + ", loading image shown: " + home.loadingView.isShown());
		for (int i = 0; i < Integer.getInteger("seconds", 30) * 40; i++) {
			Thread.sleep(25);
			idleFor(25);
			if (i == 80)
				System.out.println("loading image shown: " + home.loadingView.isShown());
		}
	}
}
