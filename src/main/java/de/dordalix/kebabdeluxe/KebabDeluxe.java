/*
 * Activity that shows a full-screen GameView without a title bar and creates the shared dialog
 * handler. It forwards pause and resume to the view and asks the view to stop on destroy.
 */
package de.dordalix.kebabdeluxe;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public class KebabDeluxe extends Activity
{
	static DialogHandler dialogHandler;
	private static GameView gameView;
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		dialogHandler=new DialogHandler(this);
		// Window features must be requested before setContentView adds content, so this call
		// cannot move below it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		gameView = new GameView(this);
		setContentView(gameView);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (gameView!=null)
			gameView.requestStop();
	}

	@Override
	public void onPause() 
	{
		super.onPause();
		gameView.pause();
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		gameView.resume();
	}

	
}
