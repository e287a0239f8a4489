/*
 * Draws the game onto a 128 by 128 area, picks background music and turns key events into bit
 * masks on the controlled sprite. paint chooses a layout from TheMidlet.currentScreen and reads the
 * MIDlet's shared sprite and image arrays; for layouts with a background it orders sprites by
 * depth first through sortSprites. Each paint ends with updateMusic, which carries out a one-shot
 * track request left in controlledSprite.musicRequest. keyPressed and keyReleased keep a static
 * per-key table and rebuild controlledSprite.heldKeys and controlledSprite.currentKeys after every
 * event. When the platform lacks double buffering, drawing goes to an off-screen image that is
 * copied at the end.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class GameCanvas extends Canvas
{
	public TheMidlet midlet;

    public Sprite controlledSprite;
	public SpriteSheet spriteSheet;

	private Image backBuffer;
	public int frame;
	public int scrollX;
	public int scrollY;
	public int repaintDelay = 0;
	public int sceneTick = 0;
	public int activeCount = 0;
	public Random random = new Random();
	/**
	 * Draw order filled by sortSprites: sprite indexes from back to front, then -1 in every
	 * unused entry.
	 */
	public static byte[] sortedOrder = new byte[100];

	Player[] players;
	VolumeControl volumeControl;
	/**
	 * Per-track status: -1 means no player; only entry 0 can become usable, in startMusic.
	 */
	public int[] playerState = { -1, -1, -1, -1, -1, -1 };
	public int currentTrack = -1;
	public static int lastKey = 0;
	// Held-key bits of the previous frame, kept by Sprite.update to find newly pressed keys
	public int lastHeldKeys = 0;
	/**
	 * Entry 0 holds the index of the most recent key still down; entries 1 to 17 hold their own
	 * index while that key is held, else 0.
	 */
	public static int[] keyState = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Bit contributed by each key index; some keys share a bit, such as index 2 and index 11,
	 * which both give 8.
	 */
	public static int[] keyBits = { 0, 12, 8, 9, 4, 16, 1, 6, 2, 3, 16, 8, 2, 4, 1, 48, 64, 128 };
 
	public GameCanvas()
	{
		setFullScreenMode(true);

		random.setSeed(System.currentTimeMillis());

		// The 128 by 128 back buffer is only made when the platform does not double buffer, and
		// paint uses it exactly when it is non-null.
		if (! isDoubleBuffered() )
		{
			backBuffer = Image.createImage( 128, 128 );
		}
	}

	///====================================================================
	// Utility functions

	private void drawBackground( Graphics gr, int index )
	{
		gr.setClip(0, 0, 128, 128 );

		// Draw background image
		if (midlet.images[index] != null)
		{
			gr.drawImage(midlet.images[index], 0, 0 , Graphics.LEFT | Graphics.TOP);
		}
 
	}
	 
	private void fillScreen( Graphics gr, int r, int g, int b)
	{
		gr.setColor( r, g, b );
		gr.setClip(0, 0, 128, 128 );
		gr.clipRect(0, 0, 128 , 128 );
		gr.fillRect(0, 0, 128 , 128 );
	}

	// Priority list fills sortedOrder with sprite indexes
	// Sort sprites to display in appropriate layer order
	private void sortSprites()
	{
		// Insertion sort of active sprites by posY plus layer, smallest first so deeper sprites
		// are drawn later on top; for example sprite 3 with key 50 and sprite 7 with key 40 give
		// order 7, 3.
		int spriteCount = 0;
		sortedOrder[spriteCount] = 0;

		for (int i = 0; i < 100 ; i ++)
		{
			int objRenderSlot, objYLevel;
			sortedOrder[i] = -1;

			// Skip over inactive sprites
			if (midlet.sprites[i].slotIndex < 0)
				continue;
 
			// Our predetermined layer value
			objYLevel = midlet.sprites[i].posY   + midlet.sprites[i].layer;

			// Start at the top of the list
			objRenderSlot = 0;

			// Search to insert at first item of greater layer
			for (objRenderSlot = 0; objRenderSlot < spriteCount; objRenderSlot++)
			{
				// Strict less-than places equal keys after earlier ones, so ties keep array order.
				if ( objYLevel < ( midlet.sprites[sortedOrder[objRenderSlot]].posY + midlet.sprites[sortedOrder[objRenderSlot]].layer ) )
				{
					// Push down existing list to make way to insert new sprite
					for (int k = spriteCount - 1 ; k >= objRenderSlot; k--)
						sortedOrder[k + 1] = sortedOrder[k];

					sortedOrder[objRenderSlot] = (byte) i;
					spriteCount++;
					// Pushes the slot past spriteCount so the append check below does not add the
					// sprite a second time.
					objRenderSlot = spriteCount + 1;
					break;
				}
			}

			if (objRenderSlot == spriteCount)  // Didn't find one so add at end of list
			{
				sortedOrder[spriteCount] = (byte) i;
				spriteCount++;
			}
		}
	}


	// Main rendering function
	protected void paint( Graphics gg )
	{
		// Drawing waits until initSprites has filled the last slot, since the loops below touch
		// all 100 sprites.
		if (midlet.sprites == null || midlet.sprites[99] == null)
			return;
 
		Graphics gr = gg;
		if ( backBuffer!= null )
		{
			gr = backBuffer.getGraphics() ;
		}

		// Modes 1 and 2 draw alike; mode 3 shifts image 9 by the scroll offsets and still draws
		// the sprites when that image is missing, while modes 1 and 2 fall back to a dark blue
		// fill.
		switch (TheMidlet.currentScreen)
		{
			case 0:
				fillScreen(gr, 255, 255, 255);

				// Render only active items
				for (int i = 0; i < 100 ; i ++)
				{
					if (midlet.sprites[i].slotIndex >= 0)
						midlet.sprites[i].paint( gr );
				}

				break;
 
			case 2:
			case 1:
				if ( midlet.images[9] != null )
				{
					drawBackground( gr, 9 );

					// Render sorted list that has been prioritized
					sortSprites();
					byte index;
					for (int i = 0; i < 100 ; i ++)
					{
						index = sortedOrder[i];
						if (index < 0 ) continue;
						if ( midlet.sprites[index].slotIndex >= 0)
						{
							midlet.sprites[index].paint( gr ) ;
						}
					}
				}
				else
				{
					// No background image available
					fillScreen(gr, 0, 0, 100);
				}

				break;

			case 3:
 			 
				gr.setClip(0, 0, 128, 128 );
				// When image loaded render it
				if (midlet.images[9] != null)
				{
					gr.drawImage( midlet.images[9], -scrollX, -scrollY, Graphics.LEFT | Graphics.TOP );
				}
				
				// Render sorted list that has been prioritized
				sortSprites();
				byte index;

				for (int i = 0; i < 100 ; i ++)
				{
					index = sortedOrder[i];
					if ( index < 0 ) continue;
					if ( midlet.sprites[index].slotIndex >= 0)
					{
						midlet.sprites[index].paint( gr );
					}
				}				
				
				break;
 
		}

		// While repaintDelay is positive the frame is covered entirely in black.
		if (repaintDelay > 0)
		{
			fillScreen( gr, 0, 0 ,0 );
		}

		// If we were offscreen buffering, then render is complete, now copy bitmap to screen
		if ( gr != gg ) gg.drawImage( backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT );
			// Music requests are handled once per painted frame, after drawing.
			updateMusic();
	}    // paint

	public void startMusic()
	{

		players = new Player[6];
		try
		{
			InputStream is;
			// Only track 0 is ever loaded; marking it 0 up front means only a failed load turns it
			// back to -1.
			playerState[0] = 0;
			is = this.getClass().getResourceAsStream("/t" + ".mid");
			// Create new media player for MIDI
			players[0] = Manager.createPlayer(is, "audio/midi");
			players[0].realize();
 
		}
		catch (IOException e)
		{
			playerState[0] = -1;
		}
		catch (MediaException me)
		{
			// Nothing to load right now
			playerState[0] = -1;
		}
	}

	public void stopMusic(int index)
	{
		// Halt any music currently playing
		if ((currentTrack >= 0) && (playerState[currentTrack] >= 0))
		{
			try
			{
				players[ currentTrack].stop();
			}
			catch (MediaException me)
			{
			}
		}
		currentTrack = -1;
	}

	public void updateMusic()
	{
		// musicRequest acts as a one-shot request: n above 0 asks for track n - 1, below 0 asks for
		// silence, and it is cleared at the end so each request is handled once.
		if (controlledSprite.musicRequest > 0)
		{
			if (currentTrack != (controlledSprite.musicRequest - 1))
			{
				stopMusic(currentTrack);
				currentTrack = controlledSprite.musicRequest - 1;
				// Music setting 2 plays nothing; otherwise volume is 100 - 50 * setting, so
				// setting 0 gives 100 and setting 1 gives 50.
				if ((controlledSprite.musicSetting != 2) && (playerState[currentTrack] >= 0))
				{
					try
					{
						// Set volume from the music setting
						volumeControl = (VolumeControl) players[currentTrack].getControl("VolumeControl");
						if (volumeControl != null)
						{
 
							volumeControl.setLevel( 100 - (50 * controlledSprite.musicSetting));
						}

						// Track 0 loops until stopped; any other track plays once.
						if (currentTrack == 0)
						{
							// Play background repeat for ever
							players[currentTrack].setLoopCount(-1);
						}
						else
						{
							// Play once
							players[currentTrack].setLoopCount(1);
						}
						players[currentTrack].start();
 
					}
					catch (MediaException me)
					{ }
				}
			 }
		}
		if (controlledSprite.musicRequest < 0)
		{
			stopMusic(currentTrack);
		}
		controlledSprite.musicRequest = 0;
	}

	protected int keyToIndex(int code)
	{
		// Digit keys 1 to 9 (codes 49 to 57) map to 1 to 9, digit 0 (code 48) to 10, codes -1 to
		// -7 to 11 to 17, and anything else to 0, which is ignored.
		switch (code)
		{
			case -7:
				return 17;
			case -6:
				return 16;
			case -5:
				return 15;
			case -4:
				return 14;
			case -3:
				return 13;
			case -2:
				return 12;
			case -1:
				return 11;
			case 48:
				return 10;
			case 49:
				return 1;
			case 50:
				return 2;
			case 51:
				return 3;
			case 52:
				return 4;
			case 53:
				return 5;
			case 54:
				return 6;
			case 55:
				return 7;
			case 56:
				return 8;
			case 57:
				return 9;
		}
		return 0;
	}    // keyToIndex

    protected void keyPressed(int code)
	{
		 
		lastKey = code;

		int keyindex = keyToIndex(code);
		if (keyindex > 0)
		{
			// The newest key becomes entry 0 and its own entry is marked as held.
			keyState[0] = keyindex;
 			keyState[keyindex] = keyindex;
		}

		// All or any current keys pressed
		controlledSprite.currentKeys = 0;
		controlledSprite.heldKeys = 0;
		// heldKeys combines all 17 keys while currentKeys uses only indices 11 to 15; holding
		// digits 2 and 6 gives heldKeys 8 | 1 = 9.
		for (int i = 1; i < 18 ; i ++)
		{
			if (keyState[i] > 0) controlledSprite.heldKeys |= keyBits[i];
		}

		for (int i = 11; i < 16; i ++)
		{
			if (keyState[i] > 0) controlledSprite.currentKeys |= keyBits[i];
		}
	}

	protected void keyReleased(int code)
	{
		if (lastKey == code)
			lastKey = 0;

		int keyindex = keyToIndex(code);
		if (keyindex > 0)
		{
			// Entry 0 is cleared only when the released key is the one it names, so releasing an
			// older key leaves the newest recorded.
			if (keyindex == keyState[0] )
                keyState[0] = 0;
            keyState[keyindex] = 0;
		}

	 	// All or any current keys pressed
 		controlledSprite.currentKeys = 0;
		controlledSprite.heldKeys = 0;
		for (int i = 1; i < 18 ; i ++)
		{
			if (keyState[i] > 0) controlledSprite.heldKeys |= keyBits[i];
		}

		for (int i = 11; i < 16; i ++)
		{
			if (keyState[i] > 0) controlledSprite.currentKeys |= keyBits[i];
		}
	}

	public int random( int range )
	{
		// range must be positive; zero throws ArithmeticException.
		return Math.abs( random.nextInt() ) % range;
	}

}    // GameCanvas
