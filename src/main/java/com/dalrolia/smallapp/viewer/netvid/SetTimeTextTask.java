/*
 * Writes a formatted playback time into the viewer's mini description text on the UI thread.
 */
package com.dalrolia.smallapp.viewer.netvid;

class SetTimeTextTask implements Runnable
{
	final JsBridge bridge;
	private final String text;
	
	SetTimeTextTask(JsBridge b, String s)
	{
		bridge = b;
		text = s;
	}

	@Override
	public void run()
	{
		bridge.viewer.miniDescriptionText.setText(text);
	}
}
