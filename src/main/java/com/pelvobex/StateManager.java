/*
 * Keeps the registered states and switches between them. changeState only records the request; the
 * next update deInits the old state, inits the new one and refreshes the thread before updating
 * it. A request for an unregistered state is ignored but stays pending, and update and render need
 * a current state already set.
 */
package com.pelvobex;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

public class StateManager {

	public static StateManager singleton;
	
	public List<State> mStates;
	
	public State mCurrentState;
	public State mNextState;
	
	public StateManager() {
		singleton = this;
		mStates = new ArrayList<State>();
		mCurrentState = null;
	}

	public void addState( State newState )
	{
		if ( !mStates.contains( newState ) )
			mStates.add( newState );
	}
	
	public void changeState( State newState )
	{
		mNextState = newState;
		
		System.gc();
	}
	void update()
	{
		if ( mCurrentState != mNextState )
		{
			State state = mNextState;
			
			if ( mStates.contains( state ) )
			{
				if ( mCurrentState != state )
				{
					if ( mCurrentState != null )
					mCurrentState.deInit();
					
					mCurrentState = state;

					mCurrentState.init();

					ApplicationThread.singleton.refresh();
				}
			}
			
		}
		
		mCurrentState.update();
	}
	
	void render( Canvas c )
	{
		c.drawARGB(255, 0, 0, 0);
		mCurrentState.render( c );
	}
	
	/**
	 * Leaves the current state deinitialised and forgets every registered state.
	 */
	@Override
	protected void finalize() {
		if ( mCurrentState != null )
		mCurrentState.deInit();
		mStates.clear();
	};


}
