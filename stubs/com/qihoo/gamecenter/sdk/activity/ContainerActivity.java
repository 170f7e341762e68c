// Stand-in for the game-center SDK's screen that the intents name; it shows nothing.
package com.qihoo.gamecenter.sdk.activity;

import android.app.Activity;

public class ContainerActivity extends Activity {
}
