// Stand-in for the integrity-check library, which can't be had here. It always refuses, so the
// check stays in force.
package apkvision;

import android.content.Context;

public final class Integrity {
	public static boolean check(Context context) {
		return false;
	}
}
