/*
 * Starts the game, runs its frame loop, loads images on demand and saves or restores settings and
 * high scores. The constructor links a GameCanvas back to this MIDlet and creates the SpriteSheet
 * shared by every Sprite. startApp shows the canvas; only the first starts runGame, on its own thread.
 * runGame builds 100 sprites, starts music, loads image 1 and enters mode 0. It then advances
 * sprite 0 about every 31 ms until nextScreen is 123. Settings and scores travel between
 * controlledSprite and a single record in the "cluck05" store as seven big-endian ints.
 */
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class TheMidlet extends MIDlet
{
	public GameCanvas gameScreen;	 // Displayed canvas that does the actual drawing
	public Timer frameTimer;		  // Cadence timer
	public Thread gameThread;		  // Runs runGame; made by the first startApp
	public Clock clock;
	public Image[] images;			// Graphics in memory
	/**
	 * Static load flags per image index: -1 means not loaded, otherwise the entry holds the index
	 * itself; runGame clears them whenever it makes a new images array.
	 */
	public static int[] imageLoaded = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
	/**
	 * Set by setMode and read by GameCanvas.paint to choose the layout: 0 plain white, 1 and 2
	 * sorted sprites over image 9, 3 sorted sprites over image 9 scrolled.
	 */
	public static int currentScreen;			   
	public static int requestedScreen;
	/**
	 * The frame loop runs while this differs from 123; setMode resets it to 0.
	 */
	public static int nextScreen;
	public static int counter;		   
	public static long lastTickTime = 0;			 
	public byte recordBuffer[];

	public Sprite[] sprites;
	public Sprite controlledSprite;
	public SpriteSheet spriteSheet ;


	public TheMidlet()
	{
		gameScreen = new GameCanvas();
		gameScreen.midlet = this;
		spriteSheet = new SpriteSheet();
	}

	protected void runGame()
	{
		 
		// Allocate graphics storage
		images = new Image[10];
		imageLoaded = new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };

		// Slot 0 is the controlled sprite, shared as gameScreen.controlledSprite and controlledSprite;
		// initSprites must fill slots 1 to 99 before setMode, which resets all 100.
		sprites = new Sprite[100];
		controlledSprite = new Sprite(this, gameScreen, spriteSheet);
		sprites[0] = controlledSprite;
		gameScreen.controlledSprite = sprites[0];
		gameScreen.spriteSheet = spriteSheet ;

		// Initialize sprite array
		initSprites();

		// Start background music
		gameScreen.startMusic();

		loadImage(1);
		setMode(0 );
		try
		{
			Thread.sleep(200);
		}
		catch (Exception ex)
		{ }

		while ( nextScreen != 123 )
		{
			 
			// Run CPU tight-wait timer
			long delta;
			// Spins until more than 30 ms have passed, so frames are at least 31 ms apart; a
			// negative delta (clock moved back) also ends the wait, and the first pass ends at
			// once because lastTickTime starts at 0.
			do
			{
				delta = System.currentTimeMillis() - lastTickTime;
				 
			}
			while ((delta >= 0) && (delta <= 30));

			// Remember for next clock tick counter
			lastTickTime = System.currentTimeMillis();

			// Advance the game by one frame
			controlledSprite.update();
		}    // While

		// Done, shut down
		exit();

	}    // runGame

	// Launch the game, typically called by the GUI
	protected void startApp()
	{
		// Make our game interface appear active
		Display.getDisplay( this ).setCurrent( gameScreen );
		// Only the first start runs the game. runGame only returns once nextScreen is 123, so it
		// runs on a thread of its own and startApp returns to the system at once. A start after
		// pauseApp only shows the canvas again, and the running game goes on where it was.
		if ( gameThread == null )
		{
			gameThread = new Thread()
			{
				public void run()
				{
					runGame();
				}
			};
			gameThread.start();
		}
	}    // startApp


	// Game application event handler
	protected void pauseApp()
	{
	}    // pauseApp

	// Game application event handler
	protected void destroyApp( boolean cond )
		throws MIDletStateChangeException
	{
		exit();
	}    // destroyApp
 

	// Handle closing, either, upon game ending, or app switch
	public void exit()
	{
		// Some timers and ticker process need killing
		stopTimer();
		// Ends the frame loop when the system or a missing image calls this
		nextScreen = 123;

		// Tell the system we are done
		notifyDestroyed();
	}    // exit

	public void loadImage( int index )
	{
		// Make sure there is large amount of contiguous memory available
		System.gc();

		// Ensure valid relative file/image name
		if ( index >= 10 )
		{
			return ;
		}

		// Was an image with the same name already being loaded?
		if ( imageLoaded[index] >= 0 )
       {
			// Yes, then there is no need to force another
			return ;
		}

		// File extension of the images
		String fileType = ".png";

		try
		{
			// Load in the graphic from resources
			switch (index)
			{
				case 1:
					images[index] = Image.createImage( "/001" + fileType );
					break;
				case 2:
					images[index] = Image.createImage( "/002" + fileType );
					break;
				case 3:
					images[index] = Image.createImage( "/003" + fileType );
					break;
				case 4:
					images[index] = Image.createImage( "/004" + fileType );
					break;
				case 9:
					images[index] = Image.createImage( "/back" + fileType );
					break;
			}
			// Remember we have now loaded the image
			imageLoaded[index] = index;
		}
		catch ( IOException e )
		{
			// Any missing resource ends the whole application.
			exit();
			return ;
		}

		// Short pause after loading
		try
		{
			Thread.sleep(50);
		}
		catch (Exception ex)
		{

		}

		// Tell gc we want to toss out all left-over used RAM
		System.gc();
	}    // loadImage

	public void initSprites()
	{
		for (int i = 1; i < 100 ; i++)
		{
			Sprite sprite = new Sprite(this, gameScreen , spriteSheet  );
			sprite.reset();
			sprites[i] = sprite;
		}
	}   // initSprites

	private void writeInt( byte[] converted, int value, int offset )
	{
		// offset is an int slot, not a byte position: slot 2 writes bytes 8 to 11, most
		// significant first, so 0x01020304 becomes 1, 2, 3, 4.
		offset *= 4 ;
		converted[ 0 + offset ] = (byte) ( ( value >> 24 ) & 0xFF );
		converted[ 1 + offset ] = (byte) ( ( value >> 16 ) & 0xFF );
		converted[ 2 + offset ] = (byte) ( ( value >> 8 ) & 0xFF );
		converted[ 3 + offset ] = (byte) ( (value >> 0 ) & 0xFF );
	}


	public int readInt( byte[] converted, int offset )
	{
		offset *= 4 ;
		// Masking with 0xFF stops each signed byte from sign-extending, so bytes 0x80 0 0 0
		// rebuild to 0x80000000.
		return ( ( converted[0 + offset ] & 0xFF ) << 24 ) |
				 ( ( converted[1 + offset ] & 0xFF ) << 16 ) |
				 ( ( converted[2 + offset ] & 0xFF ) << 8 ) |
				 ( ( converted[3 + offset ] & 0xFF ) << 0 );
	}


	public int loadRecords()
	{
		RecordStore rm = null;
		RecordEnumeration re = null;
		try
		{
			// false means an absent store throws instead of being created, leaving rm null and the
			// method returning 0.
			rm = RecordStore.openRecordStore( "cluck05", false );
			re = rm.enumerateRecords( null, null, false );

			// Slots 0 and 1 hold music and level settings and slots 2 to 6 the five high scores,
			// so only bytes 0 to 27 are meaningful.
			recordBuffer = new byte[176] ;

			// Read in the first record as a byte array
			rm.getRecord( re.nextRecordId(), recordBuffer, 0 );

			// Extract settings
			controlledSprite.musicSetting = readInt(recordBuffer, 0);
			controlledSprite.levelSetting = readInt(recordBuffer, 1);
			for (int i = 0; i < 5; i++)
			{
				controlledSprite.highScores[i] =readInt(recordBuffer, 2 + i);
			}
			
			recordBuffer = null;
		}
		catch (Exception ex)
		{
			// Nothing was stored for this user
		}
		// Remember to close this stream
		if ( rm != null )
		{
			// Returns 1 whenever the store opened, even if reading the record then failed and the
			// settings were left unchanged.
			try
			{
				if ( re != null )
				{
					re.destroy();
				}
				rm.closeRecordStore();
			}
			catch (Exception ex)
			{  }
			// Record store was opened
			return 1;
		}
		// No record store found
		return 0;
	}    // loadRecords

	public void saveRecords()
	{
		RecordStore rm = null;

		recordBuffer = new byte[176];

		// Make variable to byte array so we can store it easier
		writeInt(recordBuffer, controlledSprite.musicSetting, 0 );
		writeInt(recordBuffer, controlledSprite.levelSetting, 1 );
		for (int i = 0; i < 5 ; i ++ )
		{
			writeInt(recordBuffer, controlledSprite.highScores[i], i + 2);
		}
		 
 
		// Deleting first means the new store holds exactly one record, the one loadRecords reads
		// as its first.
		try
		{
			// Erase any previously stored record data
			RecordStore.deleteRecordStore( "cluck05" );
		}
		catch (Exception ex)
		{
		}
		try
		{
			// Create new saved record
			rm = RecordStore.openRecordStore( "cluck05", true );
			// Stores the first 168 of the 176 bytes, which still covers the 28 bytes in use and
			// fits the buffer loadRecords reads into.
			rm.addRecord( recordBuffer, 0, recordBuffer.length-8 );
		}
		catch (Exception ex)
		{
		}
		if ( rm != null )
		{
			try
			{
				rm.closeRecordStore();
			}
			catch (Exception ex)
			{
			}
		}
		// Wipe space, if even allowed
		recordBuffer = null;
	}    // saveRecords

	public void setMode( int mode )
	{
		nextScreen = 0;
		currentScreen = mode;
		gameScreen.activeCount = 0;
		counter = 0;
		for (int i = 0 ; i < 100 ; i ++)
		{
			// Every sprite is reset and marked inactive with slotIndex -1, then only the
			// controlled sprite is reactivated in slot 0 with the new mode as its behavior.
			sprites[i].reset();
			sprites[i].slotIndex = -1;
		}
	  
			controlledSprite.slotIndex = 0;
			controlledSprite.behavior = currentScreen ;
 
	}

	public void startTimer()
	{
		stopTimer();
		// Any earlier timer is cancelled first, so only one ticker runs; it counts once every 100
		// ms after a 100 ms delay.
		clock = new Clock();
		frameTimer = new Timer();
		frameTimer.schedule(clock, 100, 100);
	}    // startTimer

	public void stopTimer()
	{
		// Null checks are needed because exit can run before startTimer was ever called.
		if (clock != null)
		{
			clock.cancel();
		}
		if (frameTimer != null)
		{
			frameTimer.cancel();
		}
	}	// stopTimer

	// The 100 ms ticker that startTimer schedules; value is the ticks counted so far.
	public static class Clock extends TimerTask
	{
		public int value;

		public void run()
		{
			value++;
		}
	}
}
