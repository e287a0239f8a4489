import javax.microedition.lcdui.Graphics;

public class Sprite {

  //shared references
  private static GameCanvas canvas;
  private static TheMidlet midlet;
  private static SpriteSheet spriteSheet;

  //position and timing
  public int posX, posY, layer;
  public boolean initPending, screenSpace, cameraRelative; 
  //state and lifecycle
  public int slotIndex, behavior, state, tickCount, step, phase;
  //velocity and movement
  public int direction, velocity, roll, bounceCount;
  //frame animation and rendering
  public int frame, renderMode, extraState;
  //text rendering  
  public String text;
  public static int clipRight, clipBottom; 
  public static int defaultSpeed = 30;

  public static int startTime, lastTimerValue, searchFrom=0; 
  //values inserted into text macros
  public static int roundNumber, eggQuota, livesShown;

  public static boolean ticked; 

  public static Sprite basket; 
  public static int pendingAction, heldKeys, currentKeys, pressedKeys, releasedKeys, previousKeys; 

  public static int waitFrames=0;
  public static int exitPhase, elapsedFrames;

  public static int framesPerSecond, textFalling; 
  public static int basketCenterX;

  //text rendering state 
  public static int fallingText, charSpacing, unscaledFlag;
  //glyph lookup per character code: >=0 glyph, -1 space, other negatives a special frame
  public static byte[] glyphIndex = {/*  0-15   */-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -13, -1, -1, /*  16-31  */-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, /*  32-47  */-1, 37, -1, 38, 41, 42, 43, -1, 39, 40, 44, 45, -1, 46, 36, -1, /*  48-63  */26, 27, 28, 29, 30, 31, 32, 33, 34, 35, -1, -1, 47, 48, 49, -1, /*  64-91  */-2, -5, -6, -7, -8, -9, -10, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, -1, /*  92-127 */-1, -1, -1, -1, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, -14, -1, -1, -1, -1};

  //color state 
  public static int colorR, colorG, colorB; 

  public static int musicRequest=0, musicSetting=1, reserved=0, levelSetting=0; 
  public static int eggsCaught=0, eggsInRound=0, livesLeft=0, frozen=0;

  public static int spawnStopped, levelIndex;

  //active power-up and its remaining time
  public static int powerType, powerTimer;

  public static int[] highScores = { 0,0,0,0,0};

  //active chicken bits for each of the three rows
  public static int[] spawnMasks = new int[] { 0,0,0 };
  //title offsets (dx, dy, letter index)
  public static byte[] positionTable = {
    -45, -51, 0, 
    -40, -51, 0, 
    -34, -49, 0, 
    -29, -46, 0, 
    -22, -43, 1, 
    -16, -39, 1, 
    -10, -35, 1, 
    -3, -30, 2, 
    4, -25, 2, 
    9, -18, 2, 
    13, -11, 3, 
    19, -16, 3, 
    26, -21, 3, 
    33, -24, 4, 
    41, -27, 4, 
    50, -29, 4, 
    57, -30, 5, 
    63, -28, 5, 
    69, -25, 5, 
    73, -22, 5, 
    78, -18, 6, 
    83, -14, 6, 
    88, -8, 6, 
    93, 1, 7,
    -1};
  public static long lastSpawnMillis;
  //frame offsets of the short chicken animation
  public static int[] shortAnimation = { 1, 1, 2, 3, 4, 5, 5, 5, 4, 3, 2, 1, -1};
  //frame offsets of the egg laying chicken animation
public static int[] layingAnimation = {0, 1, 2, 3, 4, 5, 4, 5, 4, 5, 4, 6, 7, 8, 9, 10, 11, 12, 13, 13, 13, 8, 7, 6, 2, -1, -1};
  //spawn masks per level, three rows each
  public static int[] spawnMaskTable = {10, 21, 0, 21, 21, 0, 31, 21, 0, 31, 21, 4, 31, 31, 4, 31, 21, 10, 31, 31, 10, 31, 31, 21};
  //duration of each power-up
  public static int[] powerDuration = new int[] { 0, 50, 50, 40, 50, 50, 50, 50, 50};
public static int designWidth, designHeight;


public Sprite(TheMidlet theMidlet, GameCanvas gameCanvas, SpriteSheet sheet) {
    midlet = theMidlet;
    canvas = gameCanvas;
    spriteSheet = sheet;
    basket = midlet.sprites[0];
    designWidth = 128;
    designHeight = 128;
  designWidth = 220;
  designHeight = 176;
  }

public void reset() {

  velocity = 0;
  direction = 0;
  phase = 0;
  layer = 0;
  posY = 0;
  posX = 0;
  extraState = 0;
  frame = 0;
  step = 0;
  tickCount = 0;
  state = 0;
  renderMode = -1;
  slotIndex = -1;
  text = null;
  initPending = true;
  screenSpace = false;
  cameraRelative = false;  

}

public void update() {

  elapsedFrames++;

  ticked = true;

  if ( midlet.clock != null ) {
    if ( lastTimerValue != midlet.clock.value ) {
      ticked = true;
      lastTimerValue = midlet.clock.value;
    } else {
      ticked = false;
    }
  }

  //clear keys 7 and 6 once their press has been seen
  if ( (pressedKeys & 128) > 0 ) {
    heldKeys &= 0x7f;
    canvas.keyState[17] = 0;
  }

  if ( (pressedKeys & 64) > 0 ) {
    heldKeys &= 0xbf;
    canvas.keyState[16] = 0;
  }

  //newly pressed keys
  pressedKeys = heldKeys & (heldKeys ^ canvas.lastHeldKeys);

  canvas.lastHeldKeys = heldKeys;
  // Same edge detection for release: bits set in currentKeys that differ from previousKeys.
  releasedKeys = currentKeys & (currentKeys ^ previousKeys);
  previousKeys = currentKeys;

  //update all sprites

  for ( int spriteIndex = 0; spriteIndex < 100; spriteIndex++ ) {
    if ( midlet.sprites[spriteIndex].slotIndex < 0 ) {
      continue;
    }
    midlet.sprites[spriteIndex].runBehavior();
  }

  textFalling = 0;

  //update display
  if ( canvas != null ) {
    if ( canvas.isShown() && midlet != null ) {
    
      canvas.repaint();
      
      canvas.serviceRepaints();
      
      if ( canvas.repaintDelay > 0 ) {
        canvas.repaintDelay--;
      }
    }
  }
  
//detect if next screen is requested
  if(  midlet.nextScreen==-1)
  {
    canvas.repaintDelay = 2;
    midlet.currentScreen = midlet.requestedScreen;
    midlet.setMode( midlet.currentScreen );
canvas.repaint();
    midlet.nextScreen=0;    
    canvas.repaintDelay = 2;
  }

}

/**
 * Allocate a sprite that is drawn in screen coordinates
 */
public static int spawnSprite(int behaviorId,int animationFrame,int positionX,int positionY) {

  int index = allocateSlot(behaviorId,animationFrame,positionX,positionY);

  if (index >= 0 ) {
    midlet.sprites[index].screenSpace = true;
  } 

  return index;
}

/**
 * Allocate sprite slot
 */
public static int allocateSlot(int behaviorId,int animationFrame,int positionX,int positionY) {

  //find free slot
  for ( int spriteIndex = searchFrom; spriteIndex < 100; spriteIndex++ ) {

    // A negative slotIndex marks a free slot; deactivate() sets it back to -1.
    if (midlet.sprites[spriteIndex].slotIndex < 0 ) {

      //reset slot
      midlet.sprites[spriteIndex].reset();

      midlet.sprites[spriteIndex].slotIndex = spriteIndex;
      midlet.sprites[spriteIndex].posX = positionX;
      midlet.sprites[spriteIndex].posY = positionY;
      midlet.sprites[spriteIndex].behavior = behaviorId;
      midlet.sprites[spriteIndex].renderMode = animationFrame;
      midlet.sprites[spriteIndex].frame = animationFrame;
      midlet.sprites[spriteIndex].text = null;

      // The search always starts again from slot 0 afterwards.
      searchFrom = 0;

      return spriteIndex;
    }

  }

  searchFrom = 0;
  return -1;

}

/** 
 * Release sprite slot
 */
public void deactivate() {

  slotIndex = -1;
  behavior = -1;
  frame = -1;

}

/**
 * Read frame definition word from sprite sheet
 */
public int getFrameWord(int wordIndex) {
  
  return spriteSheet.data[ wordIndex ];

}

/**
 * Get frame width from sprite sheet
 */
public int getFrameWidth(int frameNumber) {
  
  frameNumber = frameNumber - 1;
  frameNumber = frameNumber << 1;
  int width = getFrameWord( 1 + frameNumber );

  return ( width >> 24 ) & 0xFF;

}

/**
 * Render sprite frame with clipping and horizontal flip
 */
public void paintFrame(Graphics targetGraphics) {
  //skip empty frame numbers
  if ( frame <= 0 )return;

  // Each frame uses two words and frame numbers start at 1, so frame 1 reads words 0 and 1 and
  // frame 5 reads words 8 and 9.
  int frameIndex = ( frame - 1 ) << 1;
  //screen position
  int screenX = posX;
  int screenY = posY;
  if ( cameraRelative ) {
    screenX -= canvas.scrollX;
    screenY -= canvas.scrollY;
  }

  //sprite frame data
  int frameData = spriteSheet.data[ 0 + frameIndex ];
  int frameExtra = spriteSheet.data[ 1 + frameIndex ];

  // The first word packs the horizontal flip flag in bit 31, the image id in bits 24-30, the
  // source left in bits 12-23 and the source top in bits 0-11.
  int left = ( ( frameData >> 12 ) & 0xFFF );
  // The second word packs width in bits 24-31, height in bits 16-23, anchor x in bits 8-15 and
  // anchor y in bits 0-7; right and bottom are exclusive.
  int right = left + ((frameExtra>>24)&0xFF);
  int top = ( frameData & 0xFFF );
  int bottom = top + ((frameExtra>>16)&0xFF);
  int imageId = ( ( frameData >> 24 ) & 0x7F );
  // get horizontal flip flag
  if ( (frameData & 0x80000000) != 0 ) {          
    // A flipped frame reads the same-sized region directly to the right of left, and its anchor
    // becomes anchor x minus width instead of anchor x.
    left+=((frameExtra>>24)&0xFF);
    right+=((frameExtra>>24)&0xFF);
    screenX+=((frameExtra>>8)&0xFF)-((frameExtra>>24)&0xFF);        
  } else {
    screenX -= ((frameExtra>>8)&0xFF);
  }

  screenY-= ((frameExtra>>0)&0xFF);    

  //negative clipping
  if ( screenX < 0 ) {
    // Off the left edge, the source start moves right by the same amount so the visible part stays
    // aligned; the later left>=right test drops frames that are fully off screen.
    left -= screenX; 
    screenX = 0;
  }

  if ( screenY < 0 ) {
    top -= screenY; 
    screenY = 0; 
  }

  // The drawing area is 128x128 pixels; right and bottom overflow is left to setClip.
  if ( screenX >= 128 ) {
    return;
  } 
  
  if ( left>=right ) {
    return;
  } 
  
  if ( screenY >= 128 ) {
    return;
  } 
  
  if ( top>=bottom ) {
    return;
  } 

  targetGraphics.setClip( screenX, screenY, right - left, bottom - top ); 
  if ( midlet.images[imageId] != null ) {
    targetGraphics.drawImage( midlet.images[imageId], 
        screenX - left, screenY - top, Graphics.LEFT|Graphics.TOP );
  }

}


/**
 * Render by render mode
 */
public void paint(Graphics targetGraphics) {

   switch (renderMode) {

     case -7:
     break;

     case -6://render background
       paintBackdrop(targetGraphics);
     break;

     case -3:
       paintGround(targetGraphics);
     break;

     case -2:
       paintText(targetGraphics);
     break;

     default:
     {
     //scale render
     int savedY = posY;
       
             if( !screenSpace){     
       // Maps the 220-unit design axis onto 128 pixels, rounding up: posY 110 gives
       // (14080+127)/220 = 64.
       posY = ( posY * 128 + 127 ) / 220;
            }
           
     int savedX = posX;
         if( !screenSpace){     
     // Maps the 176-unit axis onto 128 pixels: posX 88 gives (11264+127)/176 = 64.
     posX = ( posX * 128 + 127 ) / 176;
       }

     //render sprite
     paintFrame(targetGraphics);

     //restore unscaled position
     posY=savedY;

     posX=savedX;

     break;
     }

   }

}

/**
 * Render solid color backdrop
 */
public void paintBackdrop(Graphics targetGraphics) { 
  targetGraphics.setColor( colorR, colorG, colorB);
  targetGraphics.setClip( 0, 0, 128,128 );
  targetGraphics.fillRect( posX, posY, clipRight - posX, clipBottom - posY );

}

/**
 * Render ground area
 */
public void paintGround(Graphics targetGraphics) { 

  targetGraphics.setColor( colorR, colorG, colorB);
  targetGraphics.setClip( 0, 0, 128,128 );

  int groundY = posY;

  // A ground at 220 or lower is not scaled, and clipBottom keeps its previous value.
  if ( posY < 220 ) {
    groundY += 7;
    // Scales with a 7-unit offset: posY 200 gives 207*128/220 = 120, minus 7 = 113, and clipBottom
    // becomes 123.
    groundY = ( groundY * 128 ) / 220;
    groundY -= 7;

    clipBottom = groundY + 10;
  }

  targetGraphics.fillRect( posX, groundY, clipRight - posX, clipBottom - groundY );

}

public int spawnText( int id, String text, int positionX, int positionY ) {

  int spriteIndex = createTextSprite( id, text, positionX, positionY );

  if ( spriteIndex >= 0 ) {
    midlet.sprites[spriteIndex].screenSpace = true;
  }

  return spriteIndex;
}

/**
 * Create sprite and assign text label
 */
public int createTextSprite(int state,String text,int positionX,int positionY) {

  // Text sprites use behavior 99 and renderMode -2, so clearTextSprites can find them by state.
  int spriteIndex = allocateSlot(99,-1,positionX,positionY);
  if (spriteIndex > 0 ) {

    //state 10 expands macros once at creation
    if ( state == 10 ) {

      midlet.sprites[spriteIndex].text = expandText(text);

    } else {
      midlet.sprites[spriteIndex].text = text;
    }
    
    //render as text
    midlet.sprites[spriteIndex].renderMode = -2;
    midlet.sprites[spriteIndex].state = state;
  
  } 
  
  return spriteIndex;
  
}

/**
 * Convert character to frame index
 */
private int charToFrame(char ch) {
  
  //character lookup 
  byte glyphId = glyphIndex[ ch ];
  
  //font glyphs
  if ( glyphId >= 0 ) {
    // Glyphs start at sprite frame 10, so glyph 0 draws frame 10; any other negative entry below
    // -1 becomes a direct frame number, for example -13 gives frame 13.
    return glyphId + 10;
  }

  //space
  if ( glyphId == -1 ) {
    return 0;
  }

  //special characters
  return -glyphId;
}

private String intToString( int value ) {
  StringBuffer buffer = new StringBuffer();
  buffer.append( value );
  return new String( buffer );
}

private String formatScore( int score ) {

  StringBuffer stringBuffer = new StringBuffer();
  // unpack difficulty and score
  int difficulty = score >> 16;
  score = score & 0xFFFF;

  int scoreValue = score;
  int digitDivider = 10000;
  int digitIndex;

  // Always prints five zero-padded digits: 0x10000+42 gives "00042 medium".
  for( digitIndex = 0; digitIndex < 5; digitIndex++ ) {

    int digit = score / digitDivider;
    stringBuffer.append( digit );
    score %= digitDivider;
    digitDivider /= 10;

  }

  String formattedScore = new String( stringBuffer );

  // A zero score gets no difficulty label, so empty table rows show only "00000".
  if ( scoreValue > 0 ) {
    switch ( difficulty ) {
      case 0:
      formattedScore = formattedScore + " easy";
      break;
      case 1:
      formattedScore = formattedScore + " medium";
      break;
      default:
      formattedScore = formattedScore + " hard";
      break;
    }
  }

  return formattedScore;

}

private String expandText( String template ) {

  if ( template == null ) {
    return template;
  }

  int length = template.length();
  String string = "";
  int charIndex;

  //process each character
  for ( charIndex = 0; charIndex < length; charIndex++ ) {      

    char ch = template.charAt( charIndex );

    // macros
    switch ( ch ) {

      //unscaled coordinates
      case 'W':
      unscaledFlag = 1;
      break;

      //score at index 0
      case 'C':
      string += formatScore(highScores[0]);
      break;

      //score at index 1
      case 'D':
      string += formatScore(highScores[1]);
      break;

      //score at index 2
      case 'E':
      string += formatScore(highScores[2]);
      break;

      //score at index 3
      case 'F':
      string += formatScore(highScores[3]);
      break;

      //lives shown at round start
      case 'X':
      string += intToString( livesShown );
      break;

      //lives remaining
      case 'B':
      string += intToString( livesLeft );
      break;

      //enable falling text behavior
      case 'Z':
      fallingText = 1;
      break;

      //round number or egg total
      case 'G':
      string += intToString( roundNumber );
      break;

      //eggs required to progress
      case 'Y':
      string += intToString( eggQuota );
      break;

      //eggs caught this round
      case 'A':
      string += intToString( eggsInRound );
      break;

      default:
      //char
      string += template.charAt( charIndex );
      break;
    } 

  }

  return string;

}

/**
 * Paint text
 */
private void paintText(Graphics targetGraphics) {

  // Flags are reset before expandText runs below, because expansion sets them again from 'W' or
  // 'Z' on every paint.
  charSpacing = 4 - 1; 
  fallingText = 0;
  unscaledFlag = 0;

  if ( screenSpace ) {
    unscaledFlag = 1;
  }

  if ( text == null ) return; 

  char ch;

  int frameId=0;

  // The text is expanded again on every paint, so macros always show the current values; state 10
  // text was already expanded when it was created.
  String expandedText = expandText( this.text );

  // The unaligned posX is saved and put back at the end, so a negative alignment code is kept and the
  // alignment is recomputed on every paint.
  int startPositionX = posX;

  int textLength = expandedText.length();

  int charIndex; 

  int totalWidth = 0;

  //auto align
  if ( posX < 0 ) {

    for ( charIndex = 0; charIndex < textLength; charIndex++ ) {

      ch = expandedText.charAt( charIndex );
      frameId = charToFrame( ch );

      //space char
      if ( frameId == 0 ) {

        // Spaces are charSpacing wide, which is 3 units.
        totalWidth += charSpacing;

      } else {

        if ( frameId >= 10 ) {
          // '^' takes no width
          if ( ch != '^' ) {

            int frameOffset = ( frameId + 0 - 1 );
            //sprite entry offset
            frameOffset <<= 1;

            //sprite width 
            totalWidth += getFrameWord( 1 + frameOffset ) >> 24;

          }

        }
      }

    }

    //center align
    if ( posX == -1 ) {
      if ( !screenSpace ) {
        posX = ( 176 - totalWidth ) >> 1;  
      } else 
      {
        posX = ( 128 - totalWidth ) >> 1;
      }
    } else {
      //right align
      if ( !screenSpace ) {
        posX = 176 + posX - totalWidth; 
      } else {
        posX = 128 + posX - totalWidth;
      }
    }
  }

  if ( fallingText > 0 ) {

    //init physics
    if ( phase == 0 ) {

      // Fixed 16.16 values: direction holds the landing y, and phase holds the current y, starting
      // 100 units above it.
      direction = posY << 16;
      phase = ( posY - 88 - 12 ) << 16;
      // The starting speed is scaled by the frame rate: at 30 frames per second it is 279620, about 4.3
      // units per frame, and larger at lower frame rates so the speed per timer tick stays
      // similar.
      velocity = 0x800000 / getFramesPerSecond();
      bounceCount = 0;

    }

    // Gravity is added only while moving, so once velocity is zero the text stays still.
    if ( velocity != 0 ) {         
      //gravity
      velocity += 524320 / getFramesPerSecond();      
    }

    //integrate velocity
    phase += velocity;

    //ground collision
    if ( phase > direction ) {

      phase = direction;

      // After the seventh landing velocity becomes zero, and the bounce below keeps it at zero.
      if ( bounceCount++ > 5 ) {
        velocity = 0;
      }
      //bounce
      velocity = ( -( velocity * getBounceFactor() ) / 70 );

    }

    //convert fixed point to pixels
    posY = ( phase >> 16) ;

    if ( velocity != 0 ) {
      // textFalling tells others that some text is still moving; update() clears it before each paint.
      textFalling = 1;
    }

  }

  //Loop through each character
  for ( charIndex = 0; charIndex < textLength; charIndex++ ) {

    ch = expandedText.charAt( charIndex );
    frame = charToFrame( ch );

    switch ( frame ) {

      //render space
      case 0:
      posX += charSpacing;   
      break;           

      default:
      {
      // The second word of the glyph frame supplies the advance width in its top byte.
      int frameOffset = 1 + ( frame - 1 ) * 2;
      int frameWord = getFrameWord( frameOffset );

      int currentPosY = posY;

      int currentPosX = posX;

      //scale to screen
      if ( !screenSpace && unscaledFlag == 0 ) {

        // Text in design units is scaled to the screen like sprites, but the scaling is skipped at
        // y 220 and below, or when 'W' or screenSpace is set.
        if ( posY < 220 ) {

          posY = ( posY * 128 ) / 220;
          posX = ( posX * 128 ) / 176;

        }

      }

      //render sprite
      paintFrame(targetGraphics);

      posY = currentPosY;

      posX = currentPosX;

      // '^' does not advance
      if ( ch != '^' ) {
        posX += (frameWord>>24);
      }

      break;
      }
    }

  }
  posX = startPositionX;
}

/**
 * Clear loaded image slot
 */
private void clearSlotImage(int idx) {

  midlet.images[idx] = null;

  midlet.imageLoaded[idx] = -1;

  System.gc();

}

/**
 * Deactivate text sprites by state
 */
public void clearTextSprites(int id) {

  for ( int spriteIndex = 1; spriteIndex < 100; spriteIndex++ ) {

    if ( midlet.sprites[spriteIndex].behavior == 99 && midlet.sprites[spriteIndex].state == id ) {

      midlet.sprites[spriteIndex].slotIndex = -1;

    }

  }

}

/**
 * Update intro title, its letters and timed sounds
 */
private void updateIntro() {

  if ( initPending ) {

    //spawn title letter sprites
    spawnSprite(5000,2 + 0,0,-100);
    spawnSprite(5000,2 + 1,1,-100);
    spawnSprite(5000,2 + 2,2,-100);
    spawnSprite(5000,2 + 3,3,-100);
    spawnSprite(5000,2 + 4,4,-100);
    spawnSprite(5000,2 + 5,5,-100);
    spawnSprite(5000,2 + 6,6,-100);
    spawnSprite(5001,2 + 7,0,-100);
    tickCount = 0;
    lastSpawnMillis = -1000;

  }

  //title
  screenSpace = true;

  frame = 1;

  posX = ((128)-getFrameWidth( frame ))>>1;

  posY = 128 / 4;

  //wait for title image

  if ( midlet.images[1] == null ) {

    canvas.repaintDelay = 2;

    return;

  }

  //advance every 50 ms
  if ( ( System.currentTimeMillis() - lastSpawnMillis ) > 50 ) {

    lastSpawnMillis = System.currentTimeMillis();

    advanceStep( 36, 2, -1 );
    advanceStep( 37, 3, 2);
    advanceStep( 38, 4, 3);
    advanceStep( 39, 9, 4);

    advanceStep( 40, -1, 9);

    tickCount++;

  }

  if ( tickCount > 47 ) {

    //clear hiscores
    step = 0;
    while ( step < 5 ) {
      highScores[step] = 0;
      step++;
    }

    midlet.loadRecords();

    midlet.nextScreen=-1;

    midlet.requestedScreen=(midlet.currentScreen+1);

    midlet.startTimer();

    framesPerSecond=20;

  }

}

/**
 * Get clamped frame rate for physics scaling
 */
public int getFramesPerSecond() {

  // framesPerSecond is the frames the menu counts in one second, clamped to 10..30 because
  // the physics divides by it.
  int fps = framesPerSecond;

  if ( fps < 10 ) {
    fps = 10;
  }

  if ( fps > 30 ) {
    fps = 30;
  }

  return fps;

}

/**
 * Get bounce reduction factor from fall speed
 */
private int getBounceFactor() {

  // Gives 40 at fps 30 and 30 at fps 10, so faster frame rates bounce higher.
  return 40 - ( ( 30 - getFramesPerSecond() ) >> 1 );

}

/**
 * Drop a menu sprite in and bounce it down through three levels
 */
private void updateDrop() {

  if ( initPending ) {

    // column index from start y
    roll = posY;
    frame = 100+9 + roll;             
    // Spreads the five columns over 176 units: column 0 at 29, column 4 at 146.
    posX=( (roll+1)*176)/6;
    posY=-20;
    state=0;
    //staggered start
    tickCount=(roll )*3;
    bounceCount=0;
    //first ground level
    phase=41;
    direction=-20 * 65536;         
    // velocity must start non-zero, because gravity is only added while it is not zero.
    velocity=0x800000/getFramesPerSecond();
    layer=9000;
  }

  switch (state) {

    case 0:
    if ( ticked ) {

      tickCount--;

      if ( tickCount <= 0 ) {

        state++;

      }

    }

    break;

    case 1:
    if ( velocity != 0 ) {  
      //gravity
      velocity += 524320 / getFramesPerSecond();
    }
    //integrate velocity
    direction += velocity;
    //ground collision
    if ( direction > phase * 65536 ) {
      direction = phase * 65536;
      if ( bounceCount++ > 5 ) {
        velocity = 0;
      }
      //bounce
      velocity = (  -( velocity * getBounceFactor() ) / 70);                    
      //move ground level down
      if ( phase == 88 ) {
        phase = 134;
      }                    
      if ( phase == 41 ) {
        phase = 88;
      }
    }        
    //convert fixed point to pixels
    posY = (direction >> 16) ;
    break;
  }

}

/**
 * Recompute and refresh option labels
 */
private void updateMenuLabels() {

  //remove previous labels
  clearTextSprites( 46 );

  //music
  spawnText( 46,
      "1. music " + selectOption( "loud", "quiet", "off", musicSetting ), 
      (-1),
      104 );
  //level
  spawnText( 46, 
      "2. level " + selectOption( "easy", "medium", "hard", levelSetting ), 
      (-1),
      113 );

}

/**
 * Map option value to label string
 */
private String selectOption(String option0,String option1,String option2,int currentValue) {

  if ( currentValue == 1 ) {
    return option1;
  }
  if ( currentValue == 2 ) {
    return option2;
  }        
  return option0;

}

/**
 * Main menu and demo loop
 */
private void updateMenu()
{
        //init
        if (initPending)
        {
          state=0;
          
          spawnStopped=1;
          frozen=0;
                
          // reset powerup
          powerType=0;
                               
          frame=-1;
               
          posX=(128/2);
          
          posY=21;
                
          tickCount=0;
          
          //dont render 
          renderMode=-1;
        
          //all chickens active
          spawnMasks[2]=31;
          spawnMasks[1]=31;
          spawnMasks[0]=31;
        
          // Each dropping sprite receives its column 0..4 through the y argument.
          for (int column=0;column<5;column++) { allocateSlot(1000,0,0,column); }                
          for (int x1=0;x1<3;x1++) {
            for (int lo=0; lo<5; lo++)
            {                
              velocity = allocateSlot(1001,0,22+32*lo,41+47*x1);
            }
          }
          spawnText(88,"#2002 and #2006 ",(-1),117);                            
          spawnText(88,"acme game works",(-1),126); 
          screenSpace=true;
        }
        
        pendingAction=-1;

        if (ticked)
        {
   tickCount++;
        }        
      
        if ( ticked)
        {        
          switch (state)
          {
            case 0:
              step=0;
              int v=0;
              
                //wait until all dropping sprites have stopped
                for ( int i1 = 1; i1 < 100; i1++ ) {

                    if ((midlet.sprites[i1].behavior==1000)&&
                            (midlet.sprites[i1].slotIndex>0))
                    {
                    v+=midlet.sprites[i1].velocity;
                    }

                }   
              
                if ( v==0 )
                { 
                state++;
               }
              break;
              
            case 1:
            {
              step++;
              int topLineY=22;
              
              int bottomLineY=0+50;

              // demo mode tutorial
              int textLayer=10*1000;
             
              // The tutorial step advances once per tick; captions appear every 70 steps, are
              // cleared 10 steps later, and everything restarts at 630.
              switch (step)
              {                    
                case 30:
                  setLayer(spawnText(66,"Zcatch those eggs",(-1),topLineY),textLayer);
                  setLayer(spawnText(66,"Zin your basket.",(-1),bottomLineY),textLayer);                                
                break;
             
                case 60:
                case 130:
                case 200:
                case 270:
                case 340:
                case 410:
                case 480:
                case 550:
                case 620:
                  //wait while text is still falling
                  if (textFalling!=0) {step--;}
                break;
                                  
                case 70:               
                case 140:            
                case 210:                   
                case 280:
                case 350:
                case 420:
                case 490:
                case 560:
                  clearTextSprites(66);
                break;
               
                case 100:
                  setLayer(spawnText(66,"Zwatch out those",(-1),topLineY),textLayer);
                  setLayer(spawnText(66,"Zchickens are crazy!",(-1),bottomLineY),textLayer);                                
                break;
                               
                  // best scores 
                case 170:
                  setLayer(spawnText(66,"Zbest scores",(-1),topLineY),textLayer);
                  setLayer(spawnText(66,"ZC",(-1),topLineY+9*1),textLayer);
                  setLayer(spawnText(66,"ZD",(-1),topLineY+9*2),textLayer);
                  setLayer(spawnText(66,"ZE",(-1),topLineY+9*3),textLayer);  
                  setLayer(spawnText(66,"ZF",(-1),topLineY+9*4),textLayer);
                break;                
                                
                case 240:
                  setLayer(spawnText(66,"Zsave these",(-1),topLineY),textLayer);
                  setLayer(spawnText(66,"Z$ $  eggs",(-1),bottomLineY),textLayer);                                
                break;
               
                case 310:
                  //special eggs
                  setLayer(spawnText(66,"Zspecial eggs!",(-1),topLineY),textLayer);
                  setLayer(spawnText(66,"Z% %  bounce",(-1),bottomLineY),textLayer);                                
                break;
               
                case 380:
                  setLayer(spawnText(66,"Z& &  big basket",(-1),topLineY),textLayer);
                  setLayer(spawnText(66,"Z* *  reverse",(-1),bottomLineY),textLayer);                                
                break;
               
                case 450:
                  setLayer(spawnText(66,"Z+ +  egg saver",(-1),topLineY),textLayer);
                  setLayer(spawnText(66,"Z- -  turbulence!",(-1),bottomLineY),textLayer);                                
                break;
               
                case 520:
                  setLayer(spawnText(66,"Z< <  hellfire!",(-1),topLineY),textLayer);
                  setLayer(spawnText(66,"Z= =  slow motion",(-1),bottomLineY),textLayer);                                
                break;

                case 590:
                  setLayer(spawnText(66,"Z> >  invunerability",(-1),topLineY),textLayer);
                  setLayer(spawnText(66,"Zgood luck!",(-1),bottomLineY),textLayer);                                
                break;
               
                case 630:
                  //restart the tutorial
                  step=0;
                  clearTextSprites(66);
                break;
               
                default:
                break;
              }
              break;
            }

            default:
            break;
          }
                        
            if (tickCount==2) {musicRequest=1;} 
            // show menu
            if (tickCount==15) {          
              clearTextSprites(88);
              spawnText(55,"start game",2,126);
                spawnText(55,"exit",(-2),126);            
                updateMenuLabels(); 
            }            

            //measure frames per timer tick for speed scaling
            if (tickCount==4) {elapsedFrames=0;

            }
                                                
            if (tickCount==14) {framesPerSecond=elapsedFrames;

            }
          }
          
         if ( tickCount>15 ) 
          {
            //music option
            if (canvas.keyState[1]==1)       
            {
               if (pressedKeys!=0) {
                 musicSetting++;               
                 if (musicSetting>2) musicSetting=0;                                    
                 updateMenuLabels();  
                 musicRequest=(-1);
                 canvas.updateMusic();
                 musicRequest=1;
               }
            }            

            //level option
            if (canvas.keyState[2]==2) 
            {
              if (pressedKeys!=0) {
                levelSetting++;                
                if (levelSetting>2) levelSetting=0;
                updateMenuLabels();
              }
            }            
          
            //start game
            if (pressedKeys==64) {
              midlet.nextScreen=(-1);
              midlet.requestedScreen=(midlet.currentScreen+1);
              clearSlotImage(1);
            }
                       
            // exit
            if (pressedKeys==128) {
              midlet.saveRecords();
              midlet.nextScreen=123;                        
              return;
            }
          }

}

/**
 * Assign draw layer to sprite slot
 */
private void setLayer(int slot,int layer) {
  
  if ( slot < 0 ) return;

  midlet.sprites[slot].layer = layer;

}

/**
 * Update a falling egg and its catch by the basket
 */
public void updateEggFall()
{

        //init
        if (initPending)
        {
          
          state=0;
                                        
          //random special egg
          if (( powerTimer < 10 ) &&
                  (canvas.random( 12)==2))
            {
             frame+=canvas.random( 9)*3;               
            }
            layer=100;

            // Here bounceCount holds y in 16.16 and phase counts bounces taken.
            bounceCount=( posY * 65536 );
            phase=0;
            direction=0;
            velocity=(30 * 65536) / getFramesPerSecond();

            layer=10000;          
        }
        
        if (frozen>0) return;
        
        switch (state)
        {
          case 0:
          
          //gravity, stronger after a bounce
          if (phase==0) { velocity += 53760/getFramesPerSecond();}  
          if (phase>0) { velocity += 168960/getFramesPerSecond();}
          
                //sideways drift after a bounce
                if (direction==1)
                {
                  posX+=canvas.random(2);
                }
                
                if (direction==2)
                {
                  posX-=canvas.random(2);
                }
                
                //egg saver steers towards the basket
                if (powerType==4) {
                  if (posX<basket.posX)
                  {
                    posX+=canvas.random(2);
                  }
                  if (posX>basket.posX)
                  {
                    posX-=canvas.random(2);
                  }       
                }
                    
                // Eggs are kept within x 8..168.
                if (posX<8)
                {
                  posX=8;
                }
      
                if (posX>(168))
                {
                  posX=(168);
                }
                
                //slow motion halves the speed
                if (powerType!=7)
                  {
                bounceCount+=velocity;
              } else
                {
                  bounceCount+=velocity>>1;                  
                }
                
                posY=( bounceCount>>16);
                
                //turbulence
                if ((posY<(196))&&(powerType==5)) {
                  if ((powerType&8)==0)
                  {
                    posX+=canvas.random(2);
                  } else
                        {
                        posX-=canvas.random(2);
                        }
                    if (posX<8)
                    {
                      posX=8;
                    }
          
                    if (posX>(168))
                    {
                      posX=(168);
                    }
              }
              
              //collision with basket
              if ((posY>192) && (posY<198) && (velocity>0)) 
              {  
                tickCount=posX-basketCenterX;
                step=(196);
                
                if (powerType==2)
                {
                  //big basket
                  step=(196*4);
                }
                
                if ((tickCount*tickCount)<step)
                {            
                  //special eggs start a power-up
                  tickCount=(frame-(43+39));
                  tickCount/=3;
                  
                  if ((tickCount)>0)
                  {
                    powerType=tickCount;
                    powerTimer=-1;
                  }
                  
                  if (spawnStopped==0)
                  {
                    eggsCaught++;
                    eggsInRound++;
                  }
                  //egg caught and removed from play
                  deactivate();

                  return;
                }
              }
              
              //hit the ground
              if (posY>(196+4))
              {
                
                //bounce power lets the egg bounce once
                if ((powerType==1)&&(phase<1))
                    {
                    bounceCount =  (200 * 65536);
                    posY =  200;
                    phase++;
                    velocity=-velocity;
                    direction=1+canvas.random(1+1);
                    break;
                    }
                
                //egg breaks
                state++;
                tickCount=0;
                // The broken frame is frame+1, so the life test below sees a value below 85 only for
                // a plain egg (82 becomes 83); only plain eggs cost a life.
                frame++;

                //lose a life unless invulnerable
                if ((livesLeft>0)&&(powerType!=8))
                {
                  if ((frame<(82+3))&&(spawnStopped==0)) 
                  {
                    livesLeft--;
                  }

                }                         
              }

              break;
          case 1:
            
            if (ticked)
            {
              // The counter starts at 0 on the breaking frame; at the fifth tick the frame
              // advances again, and the sprite is freed at 30 ticks.
              if ( tickCount++ == 4) 
              {
                frame++;
                layer= -1000;
              }                                                
            } 
              
            //give time to see the broken egg, then deactivate
            if (tickCount>=0+30) {
              deactivate();
            }
            break;

          default:
            break;
                                
        }

  }

/**
 * Animate a chicken and lay eggs while its spawn mask bit is set
 */
private void updateEggSpawn()
{
        if (initPending)
        {
          tickCount=0;
          state=0;
          //bit to test
          phase=frame&0xFF;
          //bit mask
          phase=1<<phase;
          //row
          direction=frame>>8;          
          frame=60;
        }
        
        if (frozen>0) return;
        
        if ((spawnMasks[direction]&phase)==0)
        {
          state=0;
          frame=-1;
          return;
        }
        
        if ( ticked)
        {        
          switch (state)
          {
            case 0:
              
              tickCount=0;
              
              //rest frame
              frame=60;
              
              //eggs are laid more often in hellfire
              if (powerType==6)
              {
                roll=canvas.random(200);
              } else
              {
                roll=canvas.random(1024);
              }
              
              // roll below 24 lays an egg (only while spawnStopped is 0), 25..63 plays the short
              // animation, and 24 or any higher value does nothing.
              if ((roll<24)&&(spawnStopped==0))
              {
                //lay an egg
                state=2;
              }
              
              if ((roll>24)&&(roll<64))
              {
                state=1;
              }
              break;
              
            case 1:
            case 2:
              if (state==1)
              {
                step=shortAnimation[tickCount];
              }
              if (state==2)
              {
                step=layingAnimation[tickCount];
              }
              if (step==-1)
              {
                //animation end
                state=0;
              } else
              {
                frame=60+step;
              }
              
              //release the egg
              if ((step==13)&&(layingAnimation[tickCount-1]!=13))
              {
                allocateSlot(1002,82,posX,posY);
              }

              //sequence index
              tickCount++;      
              break;

            default:
              break;
          }
        }
             
}

/**
 * Load spawn masks from level pattern table
 */
private void loadSpawnMasks() {

  int level = levelIndex;

  // The table has eight levels of three masks, so later levels reuse the last one.
  if ( level > 7 ) {
    level = 7;
  }

  spawnMasks[ 0 ] = spawnMaskTable[ 0 + level * 3 ];
  spawnMasks[ 1 ] = spawnMaskTable[ 1 + level * 3 ];
  spawnMasks[ 2 ] = spawnMaskTable[ 2 + level * 3 ];

}

/**
 * Compute lives for current round and difficulty
 */
private int livesForRound() {

  int lives = 0;

  switch ( levelSetting ) {

    //easy
    case 0:
    lives = 30 - levelIndex;
    break;

    //medium
    case 1:
    lives = 24 - levelIndex;
    break;

    //hard
    default:
    lives = 24 -( levelIndex << 1 );
    break; 

  }

  // Never fewer than 12 lives: hard level 3 gives 24-6 = 18.
  if ( lives < 12 ) lives = 12;

  return lives; 

}

/**
 * Compute egg quota for current round and difficulty.
 */
private int eggQuotaForRound() {

  int quota = 0;

  switch (levelSetting) {

    //easy
    case 0:
    quota = 16 + levelIndex;
    break;

    //medium
    case 1:
    quota = 24 + levelIndex;
    break;

    //hard
    default:
    quota = 24 +( levelIndex << 1 );
    break;

  }

  // Never more than 40 eggs: hard level 3 needs 24+6 = 30.
  if ( quota > 40 ) {
    quota = 40;
  }

  return quota; 

}

/**
 * Insert player score into hi-score table.
 */
private void recordScore() {

  // Only the first four places are compared; a new entry pushes the rest down and drops the fifth
  // entry, and ties keep the older score above.
  for ( int i1 = 0; i1 < 4; i1++ ) {

    if ( eggsCaught > ( highScores[ i1 ] & 0xffff ) ) {

      //shift existing
      for (int i2 = 4; i2 > i1; i2--) {

        highScores[ i2 ] = highScores[ i2 - 1 ];

      }

      //score with difficulty in the high bits
      highScores[i1] = eggsCaught + levelSetting * 65536;

      return;

    } 

  }

}

/**
 * Update main round loop
 */
private void updateRound()
{

        if (initPending)
        {
          
          musicRequest=(-1);          
                      
          //basket follower
          allocateSlot(1003,-1,0,0);
        
          //eggs caught and lives
          setLayer(spawnText(0,"A )",(-2),9+2),10000);
          setLayer(spawnText(0,"( B",(+2),9+2),10000);               
          //chickens
          for (int x1=0;x1<3;x1++) {
            for (int lo=0; lo<5; lo++)
            {                
              allocateSlot(1001,x1*256+lo,22+32*lo,41+47*x1);
            }
          }
          levelIndex=0;
          
          exitPhase=0;
          //basket frame
          frame=75;
          posX=88;
          posY=200;
                                                            
          renderMode=-1;
          
          state=0;

          frozen=0;
                
          eggsCaught=0;
          
          eggsInRound=0;
          
          livesLeft=livesForRound();
          tickCount=0;
          
          spawnStopped=1;
                
          powerTimer=0;
          
          powerType=0;
          
          // For the basket, bounceCount is x in 16.16.
          bounceCount=(posX<<16);

          loadSpawnMasks();
          
        }
        
        if (frozen==0)        
        {
          //new power-up: show its name
          if (powerTimer<0)
          {
            clearTextSprites(188);
            powerTimer=powerDuration[powerType];
            
            switch (powerType)
            {
           
              case 1:
                setLayer(spawnText(188,"bounce",(-1),9+2),10000);
              break;
            
              case 2:
                setLayer(spawnText(188,"big basket",(-1),9+2),10000);
              break;
            
              case 3:
                setLayer(spawnText(188,"reverse",(-1),9+2),10000);
              break;
            
              case 4:
                setLayer(spawnText(188,"egg saver",(-1),9+2),10000);
              break;
            
              case 5:
                setLayer(spawnText(188,"turbulence!",(-1),9+2),10000);
              break;
            
              case 6:
                setLayer(spawnText(188,"hellfire!",(-1),9+2),10000);
              break;
            
              case 7:
                setLayer(spawnText(188,"slow motion",(-1),9+2),10000);
              break;
            
              case 8:
                setLayer(spawnText(188,"invunerability",(-1),9+2),10000);
              break;
            
              default:
              break;
            }      
          }        
          
          if ((ticked)&&(powerTimer>0))
          {
            powerTimer--;
            
            //slide the power-up name away
            if (powerTimer<8)
            {              
              for ( int i2 = 0; i2 < 100; i2++ ) {

                if ((midlet.sprites[i2].slotIndex>=0) && 
                        (midlet.sprites[i2].state==188)&&
                        (midlet.sprites[i2].behavior==99))
                {
                  midlet.sprites[i2].posY-=2;                  
                }
              }
            }
            
            if (powerTimer==0) { 
              clearTextSprites(188);
              
              powerType=0;

              powerTimer=0;
            
              }
            }
        
          int topLineY=22;
            
          int bottomLineY=(0+50);
            
          switch (state)
          {

            case 0:
              loadSpawnMasks();

              livesLeft=livesForRound();

              spawnStopped=1;

              if (ticked)
              {
                tickCount++;

                if (tickCount==10) 
                {
                  roundNumber=(levelIndex+1);

                  setLayer(spawnText(66,"Zround G",(-1),topLineY),10000);
                  
                  livesShown=livesLeft;

                  setLayer(spawnText(66,"Z( X lives (",(-1),topLineY+(bottomLineY-topLineY)/2),10000);
                  
                  eggQuota=eggQuotaForRound();

                  setLayer(spawnText(66,"Z)collect Y eggs )",(-1),bottomLineY),10000);
                }

                //remove round text
                if (tickCount==50) clearTextSprites(66);

                if (tickCount==55) state++;
              }
            break;
            case 1:
              spawnStopped=0;

              //level complete
              if (eggsInRound>=eggQuotaForRound()) {state++;                
              }
              //game over
              if (livesLeft==0) {state=3;
              }
              tickCount=3;          
            break;
            case 2:
              
              spawnStopped=1;
            
              if (ticked)
              {
                tickCount++;                
              
                if (tickCount==10)
                {
                  setLayer(spawnText(66,"Zround complete",(-1),topLineY),10000);                  

                  roundNumber=(eggsCaught);
               
                  setLayer(spawnText(66,"Z) egg total G )",(-1),bottomLineY),10000);
                }
              
                if (tickCount==50) {
                  clearTextSprites(66);
                  clearTextSprites(188);
                  powerTimer=0;
                  powerType=0;
                }
              
                if (tickCount==55)  
                {
                  //next round
                  state=0;      
                 tickCount=0;
 
                 levelIndex++;
                  eggsInRound=0;
                }                              
              }
            break;
          
            case 3:                        
              spawnStopped=1;            
            
              clearTextSprites(188);
              if (ticked)
              {
                tickCount++;
              
                if (tickCount==10)
                {                 
                  setLayer(spawnText(66,"Zgame over",(-1),topLineY),10000);                  
                  
                  roundNumber=(eggsCaught);
               
                  setLayer(spawnText(66,"Z))) G eggs )))",(-1),bottomLineY),10000);                  
                }
              
                  if (tickCount==50) 
                  {
                    clearTextSprites(66);                    
                  }
              
                  if (tickCount==55)    
                  {
                    exitPhase=(2);
                  
                    startTime=(0);
                  }                 
                }
            break;
                        
            default:
            break;            
          }
        }
        
        //leave to the menu
        if (exitPhase>1)
        {
          int elapsed=midlet.clock.value-startTime;
           
          // Stays here while elapsed is in 0..39, so the game-over text stays visible before the
          // scores are recorded.
          if ((elapsed>=0)&&(elapsed<40)) return;
         
          //hiscores
          recordScore();
          
          // main menu
          midlet.nextScreen=-1;
          midlet.requestedScreen=(1);
      
        }
        
        //exit prompt
        if (((pressedKeys&0x40)>0)&&(exitPhase==0))                
          {
            frozen=1;

            exitPhase=1;

            setLayer(allocateSlot(3010,0,0,(128)),20000);

            setLayer(spawnText(55,"no    exit      yes",(-1),126),21000);
            
            return;         
          }
          if (exitPhase==1)
          {                                                          
            //no
            if ((pressedKeys&0x40)>0) {
              frozen=0;
              exitPhase=0;
              clearTextSprites(55);
            }
          
            //yes
            if ((pressedKeys&0x80)>0) {
              exitPhase=2;
              startTime=0;
              clearTextSprites(55);         
            }

          return;
          }
          
          //move the basket
          int dir=0;
          int dx1=4;
          
          if ((heldKeys&4)>0)
          {
            dir=-dx1;
          }
          
          if ((heldKeys&1)>0)
          {
            dir=dx1;
          }                    
          
          //reverse power
          if (powerType==3)
          {
            dir=-dir;
          }

          // Movement per frame is scaled by fps: with 4 units at fps 30 this is 4*32/30 ≈ 4.3
          // units, so movement per tick stays about the same.
          bounceCount+=((dir<<16)*32)/getFramesPerSecond();
          
          posX=( bounceCount>>16);
          int mx=(168);
          //big basket is wider
          if (powerType==2)
          {
            mx-=(14);
          }

          if (posX<8)
          {
            posX=8;
            bounceCount=(posX<<16);
          }
          
          if (posX>mx)
          {
            posX=mx;
            bounceCount=(posX<<16);
          }
          
          basketCenterX=posX;

          if (powerType==2)
          {
            basketCenterX+=(14);
          }

          //basket fills up with caught eggs
          int safeFrame=eggsInRound;
          if (safeFrame>6) { safeFrame=6; }
          frame=(75+safeFrame);

}

/**
 * Update the black backdrop behind the exit prompt
 */
public void updateBackdrop() {

  //init

  if ( initPending ) {

    // Created with y 128, the backdrop fills from y 118 to the bottom (clipBottom 128).
    clipBottom = posY;

    renderMode = -6;

    posY -= 10;

  }

  posX = 0;

  clipRight = ( 128 );

  colorR = 0;

  colorG = 0;

  colorB = 0;

  // The backdrop removes itself once the prompt is closed, except on screen 1.
  if ( exitPhase == 0 && midlet.currentScreen != 1 ) {

    slotIndex = -1;

  }

}

/**
 * Render as text without a sprite frame
 */
private void renderAsText() {
  
  renderMode = -2;

  frame = -1;

}


/**
 * Idle no-op
 */
private void idle() { }

/**
 * Draw a second basket beside the basket while big basket is active
 */
private void followBasket() {

  // The second basket is drawn 28 units right of the basket and hidden unless power type 2 is
  // active.
  posX = basket.posX + 14 * 2;

  frame = basket.frame;

  posY = basket.posY;

  if ( powerType != 2 ) {
    frame = -1;
  }

}

/**
 * Dispatch current sprite behavior update
 */
private void runBehavior() {

  if ( canvas.activeCount == 0 ) {

      switch ( behavior ) {

        case 0:
        updateIntro();
        break;

        case 1:
        updateMenu();
        break;

        case 2:
        updateRound();
        break;

        case 99:
        renderAsText();

        break;

        case 100:
        idle();

        break;

        case 1000:
        updateDrop();
        break;

        case 1001:
        updateEggSpawn();
        break;

        case 1002:
        updateEggFall();
        break;

        case 1003:
        followBasket();
        break;

        case 3010:
        updateBackdrop();

        break;

        case 5000:
        placeTitleLetter();
        break;

        case 5001:
        positionFromTable();
        break;

        default:
        break;

      }

  }

  // Cleared after the first dispatch, so init blocks run only on a sprite's first update.
  initPending = false;

}

/**
 * Snap to the table position when its entry belongs to this letter
 */
private void placeTitleLetter() {

  if ( posY < 0 ) {

    int index = midlet.sprites[0].tickCount;

    // positionTable has 24 triples; the -1 at the end is never read.
    if ( index < 4*6 ) {

      index *= 3;

      // A title letter stays hidden at y -100 until the current table entry names its letter
      // index, held in posX.
      if ( positionTable[index + 2] == posX ) {

        positionAt(index);

      }

    }

  }

}

/**
 * Move to the table position selected by the tick of sprite 0
 */
private void positionFromTable() {

    int index = midlet.sprites[0].tickCount;

    if ( index < 4*6 ) {

      index *= 3;

      positionAt(index);

    }

  }

/**
 * Apply (dx,dy) from positionTable entry relative to sprite 0
 */
private void positionAt(int index) {

  // Table offsets are stored at four times their size: -45 gives (-46)/4 = -11.
  int dx = (positionTable[index + 0]-1)/4;

  int dy = (positionTable[index + 1]-1)/4;

  posX = midlet.sprites[0].posX + dx;

  posY = midlet.sprites[0].posY + dy;

  }

/**
 * At the given tick wait for an image to load, then load imageToLoad
 */
private void advanceStep(int tick,int imageToLoad,int imageToWaitFor) {

  if ( tickCount == tick ) {
    // imageToWaitFor -1 means no image to wait for; imageToLoad -1 means no image to load.
    if ( imageToWaitFor >= 0 ) {
      if ( midlet.images[imageToWaitFor] == null ) {
        // retry this tick until the image is loaded
        tickCount--;
        return;
      }
    }
    if ( imageToLoad >= 0 ) {
      midlet.loadImage(imageToLoad);
    }
  }

  }

}
