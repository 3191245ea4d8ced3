package kd.macc.sca.opplugin.checkdata;

import java.util.HashSet;
import java.util.Set;

/**
 * Numbers of the scheduler jobs and plans that a data check task's save creates.
 */
public class CheckDataTaskHelper {

	/**
	 * The check cycles that CheckDataTaskSavePlugin knows.
	 */
	private static final String[] CYCLES = {"A", "B", "C", "D", "E"};

	/**
	 * Every number number@appnum@cycle that the tasks' jobs and plans may have.
	 */
	public static Set<String> getTaskNumbers(Set<String> taskNumbers, String appNum) {
		Set<String> numbers = new HashSet<>(taskNumbers.size() * CYCLES.length);
		for (String number : taskNumbers) {
			for (String cycle : CYCLES) {
				numbers.add(number + "@" + appNum + "@" + cycle);
			}
		}
		return numbers;
	}
}
