// Stand-in for the Corona host's activity, which the game hands to this plug-in; not the real one.
package com.ansca.corona;

import android.app.Activity;

public class CoronaActivity extends Activity {
}
