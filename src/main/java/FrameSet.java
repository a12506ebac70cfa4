/*
 * Holds a set of Animation objects read from a stream. Each lookup wraps the id by the animation
 * count, so any non-negative id selects an animation. load builds a new FrameSet from the stream
 * and returns null on read failure.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class FrameSet implements Loader {
  public Animation[] animations;
  
  public FrameSet() {
    
  }

  public final void readFrames( InputStream in ) throws IOException {
    int animationCount = 0;
    // The first byte is the animation count; with 0 or end of stream, animations stays null and
    // every lookup returns 0 or draws nothing.
    if( ( animationCount = in.read() ) > 0 ) {
      animations = new Animation[ animationCount ];
      for( int i = 0; i < animationCount; i++ ) {
        Animation f = new Animation();
        f.readFrames( in );
        animations[ i ] = f;
      }
    }
  }

  /**
   * A negative id, or an empty set, returns 0; for example, id 5 with 3 animations reads index 2.
   */
  public final int getFrameCount( int id ) {
    if( animations != null && id >= 0 && animations.length != 0 ) {
      id %= animations.length;
      return animations[ id ].frameCount();
    } else {
      return 0;
    }
  }

  public final int getFrameValueAt( int id, int frame, int type )  {
    if( animations != null && id >= 0 && animations.length != 0 ) {
      id %= animations.length;
      return animations[ id ].frameValue( frame, type );
    } else {
      return 0;
    }
  }

  /**
   * Draws nothing when there are no animations or the id is negative.
   */
  public final void drawFrame( Graphics g, int id, int frame, int x, int y ) {

    if( animations != null && id >= 0 && animations.length != 0 ) {
      id %= animations.length;
      animations[ id ].drawFrame( g, frame, x, y );
    }
  }

  /**
   * size and previous are not read. A fresh FrameSet is built, and an IOException is printed and
   * turned into a null result.
   */
  public Loader load( DataInputStream in, int size, Loader previous ) {
    try {
      FrameSet l = new FrameSet();
      l.readFrames( in );
      return l;
    } catch( IOException ex ) {
      ex.printStackTrace();
      return null;
    }
  }
}
