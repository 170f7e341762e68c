// Stand-in for the game-center SDK's callback type: the SDK answers a screen with a JSON text.
package com.qihoo.gamecenter.sdk.common;

public interface IDispatcherCallback {
	void onFinished(String data);
}
