/*
 * Keeps the game's objects: templates parsed from XML resources, pools of ready copies, and the
 * live objects sorted by team and by class. init() loads every template through
 * addAvailableObjects and fills each pool; loadObject hands out pooled or fresh copies, and
 * addObject/removeObject only queue changes. update() applies queued creations, steps every
 * object, tests enemy against player collisions, then applies queued deletions, and render() draws
 * the class lists. Bitmaps are decoded once per resource id into a shared cache that deInit()
 * recycles.
 */
package com.pelvobex;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ObjectManager {
	/**
	 * Set by the constructor, so it refers to the most recently constructed manager.
	 */
	public static ObjectManager singleton;
	public List<GameObject> 	mObjectsAir;
	public List<GameObject> 	mObjectsGround;
	public List<GameObject> 	mObjectsPlayer;
	public List<GameObject> 	mObjectsEnemy;
	public List<GameObject> 	mObjectsShot;
	public List<Object> 	mPostDelete;
	public List<GameObject>	mDeletedObjects;
	HashMap<String, GameObject> mBaseObjects;  // The things that get copied for new objects
	/**
	 * Per template name, copies made in init(); loadObject takes from the end and nothing here
	 * puts them back.
	 */
	public HashMap<String, List<GameObject>> mPreCreated;
	public HashMap<String, Integer> mPreCreatedAmount;
	public List<GameObject> 	mObjectsToCreate;
	public List<GameObject> 	mObjectsToDelete;
	public HashMap<Integer, Bitmap> mBitmaps;
	public Resources mRes;
	
	/**
	 * Allocates no lists; init() must run before update, render, loadObject or loadBitmap.
	 */
	public ObjectManager(Resources res){
		singleton = this;
		mRes = res;
	}
	
	// team 1 is the player, everything else the enemy
	public List<GameObject> getObjectListByTeam(int team){
		return team == GameObject.TEAM_PLAYER ? mObjectsPlayer : mObjectsEnemy;
	}
	
	// class 0 is air, 1 is ground, everything else shots
	public List<GameObject> getObjectListByClass(int class_type){
		return class_type == GameObject.CLASS_AIR ? mObjectsAir : class_type == GameObject.CLASS_GROUND ? mObjectsGround : mObjectsShot;
	}
	
	/**
	 * Needs init() to have run, since mBitmaps is read before being nulled; afterwards getBitmap
	 * and the lists are unusable until init() runs again.
	 */
	public void deInit(){
		mObjectsAir = null;
		mObjectsGround  = null;
		mObjectsPlayer  = null;
		mObjectsEnemy  = null;
		mObjectsShot  	= null;
		mObjectsToDelete = null;
		mObjectsToCreate = null;
		mPostDelete = null;
		mDeletedObjects = null;
		mBaseObjects = null;
		mPreCreated = null;
		mPreCreatedAmount = null;
		
		for ( Bitmap b : mBitmaps.values() ){
			b.recycle();
		};
		mBitmaps.clear();
		mBitmaps = null;
		System.gc();
	}
	
	/**
	 * Templates must be loaded before the pools are built, because both the pool keys and their
	 * sizes come from loadAvailableObjects.
	 */
	public void init(){
		mBaseObjects = new HashMap<String, GameObject>();
		mPreCreatedAmount =  new HashMap<String, Integer>();
		mBitmaps = new HashMap<Integer, Bitmap>();
		loadAvailableObjects();
		
		// Init Lists
		mObjectsPlayer 		= new ArrayList<GameObject>( 50 );
		mObjectsEnemy 		= new ArrayList<GameObject>( 50 );
		mObjectsToDelete 	= new ArrayList<GameObject>( 50 );
		mObjectsToCreate 	= new ArrayList<GameObject>( 50 );
		mObjectsGround 		= new ArrayList<GameObject>( 50 );
		mObjectsShot 		= new ArrayList<GameObject>( 50 );
		mObjectsAir 		= new ArrayList<GameObject>( 50 );
		mPreCreated = new HashMap<String, List<GameObject>>( mBaseObjects.size() );
		mPostDelete 		= new ArrayList<Object>( 1000 );
		
		
		Log.d("debug", "Create PreCreations: " + mBaseObjects.size() );
		GameObject obj;
		int count;
		List<GameObject> l;
		for ( String key : mBaseObjects.keySet() ){
			obj = mBaseObjects.get(key);
			// addAvailableObjects stores an amount for every name it puts into mBaseObjects, so
			// this unboxing finds a value; with the default of 10, ten copies are made.
			count = mPreCreatedAmount.get(key);
			Log.d("debug", "PreCreations: " + key + " " + count );
			l = new ArrayList<GameObject>(count);
			for (int i = 0; i < count; i++)
				l.add( obj.copy() );
			mPreCreated.put(key, l);
		}
		
		Log.d( "debug", "ObjectManager initialized");
	}
	
	/**
	 * Deletion is deferred: the object stays in its lists until the end of update(), and the
	 * contains check makes deInit run once per pending deletion.
	 */
	public void removeObject(GameObject obj){
		if (! mObjectsToDelete.contains(obj)){
			obj.deInit();			
			mObjectsToDelete.add(obj);
		}
	}
	
	/**
	 * Creation is deferred to the next update(); the contains check keeps init from running twice
	 * while the object is queued.
	 */
	public void addObject( GameObject obj ){
		if (! mObjectsToCreate.contains(obj)){
			obj.init();
			mObjectsToCreate.add(obj);
		}
	}
	
	/**
	 * Returns a pooled copy when one is left; otherwise, or after deInit has nulled the pools,
	 * copies the template, and returns null for unknown names.
	 */
	public GameObject loadObject(String name){
		if (mPreCreated != null){
			List<GameObject> l = mPreCreated.get(name);
			if (l != null){
				if (! l.isEmpty()){
					return l.remove(l.size() - 1);
				}
			}	
		}
		GameObject obj;
		GameObject to_copy = mBaseObjects.get(name);
		if ( to_copy == null){
			Log.d("debug", "Object not found: " + name );
			obj = null;
		}
		else
			obj = to_copy.copy();
		return obj;
	}
	
	/**
	 * Order per frame: queued creations, object updates, collisions, then queued deletions;
	 * removals during the loops only queue, so the iterators are never invalidated.
	 */
	public void update(){
		// Create New Objects
		for ( GameObject obj : mObjectsToCreate ){
			// Skips an object already in a team list, so queuing a live object again does not
			// insert it twice.
			if (! ( getObjectListByTeam(GameObject.TEAM_PLAYER).contains(obj) || getObjectListByTeam(GameObject.TEAM_ENEMY).contains(obj))){
				obj.time_added = (int)ApplicationThread.T;
				getObjectListByTeam(obj.mTeam).add(obj);
				getObjectListByClass(obj.mClass).add(obj);
			}
		}
		mObjectsToCreate.clear();
		
		Iterator<GameObject> i;
		GameObject obj;
		
		// update all Player Objects
		i = mObjectsPlayer.iterator();
		while ( i.hasNext() ){
			obj = i.next();
			if (! obj.update() )
				removeObject(obj);
		}
				
		// update all enemy Objects
		i = mObjectsEnemy.iterator();
		while ( i.hasNext() ){
			obj = i.next();
			if (! obj.update() )
				removeObject(obj);
		}
		
		// check for collisions with playerobjects
		Iterator<GameObject> player;
		GameObject shi;
		// Each enemy is tested against each player object, so n enemies and m players give n*m
		// collideWith calls; objects queued for deletion this frame still take part.
		i = mObjectsEnemy.iterator();
		while ( i.hasNext() ){
			obj = i.next();
			player = mObjectsPlayer.iterator();
			while ( player.hasNext() ){
				shi = player.next();
				shi.collideWith (obj);
			}
		}
		
		// Delete all mObjectsToDelete from their class and team lists
		i = mObjectsToDelete.iterator();
		while ( i.hasNext() ){
			obj = i.next();
			getObjectListByClass(obj.mClass).remove(obj);
			getObjectListByTeam(obj.mTeam).remove(obj);
		}
		mObjectsToDelete.clear();
	}
	
	public void gc(){
		Log.d( "debug", "Object gc");
		System.gc();
		mPostDelete.clear();
	}
	
	/**
	 * Ground first, then shots, then air, so air objects are drawn over the others.
	 */
	public void render(Canvas c){
		Iterator<GameObject> i;
		GameObject obj;
				
		i = mObjectsGround.iterator();
		while ( i.hasNext() ){
			obj = i.next();
			obj.render(c);
		}
		
		i = mObjectsShot.iterator();
		while ( i.hasNext() ){
			obj = i.next();
			obj.render(c);
		}
		
		i = mObjectsAir.iterator();
		while ( i.hasNext() ){
			obj = i.next();
			obj.render(c);
		}		
	}
	
	public int countObjectsByTeam (int team){
		return getObjectListByTeam(team).size();
	}
	
	/**
	 * Counts only objects whose canDie() is true, unlike countObjectsByTeam.
	 */
	public int countObjectsByTeamThatCanDie (int team){
		int counter = 0;
		Iterator<GameObject> iter = getObjectListByTeam(team).iterator();
		while ( iter.hasNext() ){
			if ( iter.next().canDie() )
				counter++;
		}
		return counter;
	};
	
	/**
	 * Order matters: a derives_from lookup only finds templates already stored, so a base must
	 * appear in an earlier file or earlier in the same file.
	 */
	public void loadAvailableObjects(){
		Log.d("debug", "LoadAvailableObjects ");
		addAvailableObjects( R.xml.lasers );
		addAvailableObjects( R.xml.explosions );
		addAvailableObjects( R.xml.items );
		addAvailableObjects( R.xml.mines );
		addAvailableObjects( R.xml.meteors );
		addAvailableObjects( R.xml.shots );
		addAvailableObjects( R.xml.player );
		addAvailableObjects( R.xml.ships );
		addAvailableObjects( R.xml.tanks );
		addAvailableObjects( R.xml.turrets );
		addAvailableObjects( R.xml.bosses );
		addAvailableObjects( R.xml.objects3 );
		addAvailableObjects( R.xml.objects2 );
		addAvailableObjects( R.xml.objects1 );
		addAvailableObjects( R.xml.objects0 );
	}
	
	/**
	 * Each element at depth 2 becomes one template keyed by its tag name; deeper elements are left
	 * to fromXML.
	 */
	public void addAvailableObjects(int ressource_id){
		String derives_from_name;
		GameObject obj;
		GameObject derives_from;
		int count;
		XmlResourceParser xpp;
		MyParser parser = new MyParser(ressource_id);
		while (true){
			xpp = parser.nextElement();
			if (xpp == null)
				break;
			String name = xpp.getName();      		
	  		if (xpp.getDepth() != 2)  // only top-level object tags
	  			continue;
	  		Log.d("debug", "----GameObject: " + name );
	  		
	  		int attributes = xpp.getAttributeCount();
	  		for (int i = 0; i < attributes; i++){
	  			Log.d("debug", xpp.getAttributeName(i) + ": " + xpp.getAttributeValue(i));
	  		}
	  		
	  		derives_from_name = "";
	  		// Pool size used when the tag has no pre_load_count.
	  		count = 10;
	  		// A tag may carry both pre_load_count and derives_from.
	  		for (int i = 0; i < attributes; i++){
	  			if ( xpp.getAttributeName(i).equalsIgnoreCase("pre_load_count") ){
	  				count = xpp.getAttributeIntValue(i,1);
	  			}else if ( xpp.getAttributeName(i).equalsIgnoreCase("derives_from") ){
	  				derives_from_name = xpp.getAttributeValue(i);
	  			}
	  		}
	  		
	  	
	  		// Create Object for tag
	  		if (derives_from_name != ""){
	  			derives_from = mBaseObjects.get(derives_from_name);
	  			// The new template starts as a copy of its base, and fromXML then applies this
	  			// tag's own settings on top.
	  			obj = derives_from.copy();
	  		}
	  		else
	  			obj = new GameObject();
	  		obj.fromXML(parser);
	  		obj.mName = "preload";
	  		
	  		// Add New Object to Database
	  		mBaseObjects.put(name, obj);
	  				
	  		// Shots with a pre-load count of 5 get 20 instead
	  		if (obj.mClass == GameObject.CLASS_SHOT && count == 5){
	  			count = 20;
	  		}
	  			
	  		// A name seen twice quits the application; the later template has already replaced the
	  		// earlier one in mBaseObjects.
	  		if ( mPreCreatedAmount.containsKey(name) ){
	  			Log.d("debug", "Object two times in list: "+ name);
	  			ApplicationThread.singleton.quit( false );
	  		}
	  		mPreCreatedAmount.put(name, count);
		}
	}
	
	/**
	 * Matches the type without regard to case; any other string yields a plain AI, and mClassName
	 * keeps the type exactly as given.
	 */
	public AI newAI( String type, GameObject obj){
		AI ai;
		if ( type.equalsIgnoreCase("shooting_simple") )
			ai = new AIShootingSimple( obj );
		else if ( type.equalsIgnoreCase("moving_simple") )
			ai = new AIMovingSimple( obj );
		else if ( type.equalsIgnoreCase("moving_waypoint") )
			ai = new AIMovingWaypoint( obj );
		else if ( type.equalsIgnoreCase("moving_guided") )
			ai =  new AIMovingGuided( obj );
		else if ( type.equalsIgnoreCase("boss1") )
			ai =  new AIBoss1( obj );
		else
			ai =  new AI( obj );
		ai.mClassName = type;
		return ai;
	}
	
	public void loadBitmapsForMap(Map map){
		for (int i = 0; i < map.mStage.length; i++){
			loadBitmapsForStage(map.mStage[i]);
		}
	}
	
	/**
	 * Loads bitmaps for the stage's objects, then for each sprite its frame indices select from
	 * Map.singleton.mSprite.
	 */
	public void loadBitmapsForStage(Stage stage){
		for (GameObject o : stage.mObject){
			loadBitmapsForObject(o);
		}
		if (stage.mFrames != null){
			int index;
			for (int i = 0; i< stage.mFrames.length; i++){
				index = stage.mFrames[i];
				if (index > Map.singleton.mSprite.length - 1)
					Log.d("debug", "Stage Error: To High Frame in: "+stage.mName+" " + index);
				
				loadBitmapsForSprite(Map.singleton.mSprite[index]);
			}
		}
	}
	
	public void loadBitmapsForAI( AI ai ){
		ai.loadNeededBitmaps();
	}
	
	/**
	 * Recurses into on-kill objects, so bitmaps for explosions or drops are loaded before those
	 * objects are created.
	 */
	public void loadBitmapsForObject(GameObject obj){
		// Load Bitmaps for Sprites
		for (int i = 0; i< obj.mSprite.length; i++)
			loadBitmapsForSprite(obj.mSprite[i]);
		// Load Bitmaps for AI's 
		for (int i = 0; i< obj.mAI.length; i++)
			loadBitmapsForAI( obj.mAI[i] );
		// Load Bitmaps for OnKill-Objects
		for (GameObject ob : obj.mOnKillObjects){
			loadBitmapsForObject(ob);
		}
	}
	
	public void loadBitmapsForSprite(Sprite sprite){
		for (int i = 0; i < sprite.mImageIndex.length; i++){
			loadBitmap( sprite.mImageIndex[i] );
		}
	}
	
	/**
	 * Decodes each resource id once; later calls find it in the cache until deInit clears it.
	 */
	public void loadBitmap( int resource_id  ){
		if (! mBitmaps.containsKey(resource_id) ){
			 Log.d("debug", "ObjectManager.loadBitmap: " + resource_id);
			 Bitmap b = BitmapFactory.decodeResource( mRes, resource_id );
			 mBitmaps.put(resource_id, b);
		}
	}
	
	/**
	 * Returns null for any id not loaded through loadBitmap.
	 */
	public Bitmap getBitmap( int resource_id ){
		return mBitmaps.get( resource_id );
	}
}
