/*
 * Scrolls a vertical tile background: load parses sprites, stages and a music attribute from one
 * of four XML resources, init resets the scroll for play, update moves mY by mSpeed each call, and
 * render picks the current tile row, applies stage 0's per-row mode and speed, and draws two tiles
 * of TILE_HEIGHT. load leaves the stage index at -1, so render skips the mode logic and update
 * returns 0 until init sets it to 0.
 */
package com.pelvobex;

import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Map {
	
	static public Map singleton;
	/**
	 * Slot 0 is the tile drawn one height above, from the current row's frame; slot 1 is the tile
	 * below, from the previous row's.
	 */
	public int[] mCurrentFrameIndex = new int[2];
	public int mCurrentStageIndex;
	public float mY;
	public float mSpeed;
	public Sprite[] mSprite;
	public Stage[] mStage;
	public String mMusic; 
	
	public static final int TILE_HEIGHT = 480;
	
	public static boolean RENDER_DEBUG = false;
	
	public Map() {
		singleton = this;
	}
	
	public void setSpeed(float speed) {
		mSpeed = speed;
	}
	
	/**
	 * Returns the id of map xml resource by index.
	 *  
	 * @param index
	 * @return resource id
	 */
	public static int getResourceIDByIndex(int index) {
		// Any other index, negatives included, falls through to map3.
		if(index==0) {
			return R.xml.map0;
		} else if(index==1) {
			return R.xml.map1;
		} else if(index==2) {
			return R.xml.map2;
		}
		return R.xml.map3;
	}
	
	/**
	 * Map initialisation.
	 */
	public void init() {
		mCurrentStageIndex = 0;
		mSpeed = 2f;
		mCurrentFrameIndex[0] = 0;
		mCurrentFrameIndex[1] = 0;
		mStage[mCurrentStageIndex].init();
		mY = TILE_HEIGHT;
		ObjectManager.singleton.gc();
		// This clears the music read by fromXML, so it must be read between load and init.
		mMusic = "";
	}
	
	
	/**
	 * Loads map by the given index from xml resource.
	 * 
	 * @param map_index
	 */
	public void load(int map_index) {
		mIndex = map_index;
		mSprite = new Sprite[0];
		mStage = new Stage[0];
		this.fromXML();
		Log.d("debug", "Map laa "+mSprite.length);
		
		mTileHeight = TILE_HEIGHT - 48;
		Log.d("debug", "Map loaded "+map_index);
		// Needs stage 0 with at least two frames; the first goes to the lower slot and the second
		// to the upper.
		mCurrentFrameIndex[1] = mStage[0].mFrames[0];
		mCurrentFrameIndex[0] = mStage[0].mFrames[1];
		mCurrentStageIndex = -1;
	}
	
	int mIndex;
	int mTileHeight;
	
	
	/**
	 * Parses sprite and stage definitions and the music attribute from the map xml.
	 * 
	 */
	public void fromXML() {
		Log.d("debug", "Map.fromXML start");
		MyParser parser = new MyParser(getResourceIDByIndex(mIndex));
		XmlResourceParser xpp;
		while((xpp=parser.nextElement())!=null) {
			boolean stop = false;
			// Only the root element starts a map definition; its children are consumed by the
			// inner loop.
			if(xpp.getDepth()==1) {
				List<Sprite> temp = new ArrayList<Sprite>();
				List<Stage> temp_stage = new ArrayList<Stage>();
				
				// Read the map definitions
				int attributes = xpp.getAttributeCount();
				for(int i=0; i<attributes; i++) {
					if(xpp.getAttributeName(i).equalsIgnoreCase("music")) {
						mMusic = xpp.getAttributeValue(i);
					}
				}
				
				// Each sprite or stage reads its own content from the shared parser, and the first
				// element with any other name ends the loop.
				while(!stop) {
					xpp = parser.nextElement();
					if(xpp==null) {
						stop = true;
						break;
					}
					
					if(xpp.getName().equalsIgnoreCase("sprite")) {
					    Log.d("debug", "Map: Background Sprite found");
					    Sprite sp = new Sprite();
					    sp.fromXML(parser);
					    temp.add(sp);
					    
					} else if(xpp.getName().equalsIgnoreCase("stage")) {
					    Log.d("debug", "Map: Stage found");
					    Stage sp = new Stage();
					    sp.fromXML(parser);
					    temp_stage.add(sp);
					    
					} else {
						stop = true;
					}
				}

				// Make the next search start from the current tag instead of advancing past it.
				parser.paused = true; 
				
				mSprite = new Sprite[temp.size()];
				int c = 0;
				for(Sprite sp : temp) {
					mSprite[c] = sp;
					mSprite[c].init();
					c++;
				}
				c = 0;
				mStage = new Stage[temp_stage.size()];
				for(Stage sp : temp_stage) {
					mStage[c] = sp;
					c++;
				}
				Log.d("debug", "Map.fromXML end");
			}
		}
	}
	
	// Update the map
	public int update() {
		ApplicationThread.debug_text3 = "Objects: "+ObjectManager.singleton.mObjectsEnemy.size() + " "+ObjectManager.singleton.mObjectsPlayer.size();
		mY += mSpeed;
		int r = 0;
		// Any non-negative stage index is forced to 0, so only stage 0 is ever updated.
		if(mCurrentStageIndex>=0) {
			mCurrentStageIndex = 0;
			r = mStage[mCurrentStageIndex].update();
		} else if(mCurrentStageIndex<0) {
			r = 0;
		}
		return r;
	}
	
	/**
	 * Mode 0 - walking normally
	 * Mode 1 - no walking, no transition, waiting for enemies to die
	 * Mode 2 - transition
	 */
	int mode;
	public int index;
	
	boolean reached_once;
	
	// Render the map
	public void render(Canvas c) {

		ApplicationThread.debug_text1 = (int)(mY)+" / "+index;
		
		if(mCurrentStageIndex>=0) {
			// Mode selection
			if(mode==Stage.MODE_STOP) {
				// After reaching the final position, flow stops
				if(mY >= index * TILE_HEIGHT + TILE_HEIGHT -0.01f) {
					// Clamps mY just below the row end, e.g. row 2 stops at 2*480+480-0.01 =
					// 1439.99, so integer division still gives row 2.
					reached_once = true;
					mY = index * TILE_HEIGHT + TILE_HEIGHT -0.01f;
					mSpeed = 0f;
				} else {
					mSpeed = mStage[0].mSpeed[index];
				}
			} else if(mode==Stage.MODE_REPEAT) {
				// Transition
				if(mY >= index * TILE_HEIGHT + TILE_HEIGHT - mSpeed*2) {
					// Counted as reached within two speed steps of the row end, since the wrap
					// below keeps mY from passing it.
					reached_once = true;
				}
				// Loops the row in place, e.g. row 1 with mY 961 becomes 480 + 1 = 481.
				mY = index * TILE_HEIGHT + mY % TILE_HEIGHT;
				mSpeed = mStage[0].mSpeed[index];
			}
			
			// If enemies are cleared, undo mode 1
			if(mode!=Stage.MODE_NORMAL && reached_once && ObjectManager.singleton.getObjectListByTeam(GameObject.TEAM_ENEMY).isEmpty() && index<mStage[0].mFrames.length-1) {
				// Leaving a stop or repeat row needs its end reached and no enemies left, and
				// never happens on the last frame.
				mode = Stage.MODE_NORMAL;
			}
			
			int next_index = (int)(mY) / TILE_HEIGHT;
			if(mode==Stage.MODE_NORMAL) {
				mSpeed = mStage[0].mSpeed[index];
				if(index!=next_index) {
					// On a new row reached_once resets and the mode comes from the stage; a row
					// past the last frame is clamped to the last index before that lookup.
					index = next_index;
					reached_once = false;
					if(index>mStage[0].mFrames.length-1) {
						mode = Stage.MODE_STOP;
						mSpeed = 0f;
						index = mStage[0].mFrames.length-1;
					}
					mode = mStage[0].mMode[index];
				}
			}
			
			mCurrentFrameIndex[0] = mStage[0].mFrames[index];
			if(index>0) {
				mCurrentFrameIndex[1] = mStage[0].mFrames[index - 1];
			}
		}
		
		// Draw the tiles
		mSprite[mCurrentFrameIndex[0]].render(c, 0, (mY % TILE_HEIGHT - TILE_HEIGHT), null);
		// With mY 600 the offset is 120: the slot 0 tile sits at -360 and the slot 1 tile at 120,
		// so they meet without a gap.
		mSprite[mCurrentFrameIndex[1]].render(c, 0, mY % TILE_HEIGHT, null);
	}
	
	// Return tile index from map coordinate
	public int getTileIndex(int mapY) {
		return mStage[mCurrentStageIndex].getFrame(mapY);
	}
	
	// Get tile y
	public int getTileMapY(int count, int offset) { // First tile, second tile
		if(count==0) {
			return ((int)(mY) + offset)/TILE_HEIGHT;
		}
		return ((int)(mY) - TILE_HEIGHT + offset)/TILE_HEIGHT;
	}

	public int getTileDrawPosition(int count) { 
		int t_id = getTileMapY(count, 0);
		// Gives the same offsets as render: mY 600 yields -480+600-480 = -360 for count 0 and
		// 0+600-480 = 120 for count 1.
		return - t_id * TILE_HEIGHT + (int)(mY) - TILE_HEIGHT;
	}
	
	// Post render for debug
	public void renderPost(Canvas c) {
		if(!RENDER_DEBUG) return;

		Paint p = new Paint();
		int i = (int)(mY) / TILE_HEIGHT;
		
		if(mCurrentStageIndex>=0) {
			p.setColor(Color.YELLOW);
			p.setAlpha(100);
			if(mCurrentFrameIndex[0]>0) {
				c.drawRect(mSprite[mCurrentFrameIndex[0]].getBoundingBox(0, getTileDrawPosition(0)), p);
			}
			p.setColor(Color.GREEN);
			p.setAlpha(100);
			if(mCurrentFrameIndex[1]>0) {
				c.drawRect(mSprite[mCurrentFrameIndex[1]].getBoundingBox(0, getTileDrawPosition(1)), p);
			}
			p.setTextAlign(Align.CENTER);
			p.setColor(Color.WHITE);
			p.setTextSize(30.0f);
			c.drawText(""+mCurrentFrameIndex[0]+" "+getTileMapY(0,0), 160, 150 + getTileDrawPosition(0), p);
			c.drawText(""+mCurrentFrameIndex[1]+" "+getTileMapY(1,0), 160, 150 + getTileDrawPosition(1), p);
			p.setTextSize(10);
			p.setTextAlign(Align.LEFT);
			float start = DrawToMap(-100);
			// Rounds toward zero to a multiple of 100 so grid lines fall on round map coordinates.
			start -= start % 100;
			for(float y = start; y < 600 + start; y += 100) {
				c.drawLine(0, mapToDraw(y), 320, mapToDraw(y), p);
				c.drawText(""+(-y), 5, 10+mapToDraw(y), p);
			}
			float gx = StateGame.singleton.db_lx;
			float gy = mapToDraw(StateGame.singleton.db_ly);
			p.setTextAlign(Align.CENTER);
			c.drawLine(gx - 5,gy - 5,gx + 5,gy + 5, p);
			c.drawLine(gx - 5,gy + 5,gx + 5,gy - 5, p);
			c.drawText(""+gx+" / "+StateGame.singleton.db_ly, gx, gy + 30, p);
		}
	}
	
	public float mapToDraw(float map_y) {
		return map_y + mY; 
	}
	
	public float DrawToMap(float draw_y) {
		// Also subtracts debug_t_y, so this undoes mapToDraw only while that offset is zero.
		return draw_y - mY - StateGame.singleton.debug_t_y; 
	}
}
