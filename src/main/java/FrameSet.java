import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class FrameSet implements Loader {
  public Animation[] frames;
  
  public FrameSet() {
    
  }

  public final void readFrames( InputStream in ) throws IOException {
    int frameList = 0;
    // The first byte is the animation count; with 0 or end of stream, frames stays null and every
    // lookup returns 0 or draws nothing.
    if( ( frameList = in.read() ) > 0 ) {
      frames = new Animation[ frameList ];
      for( int i = 0; i < frameList; i++ ) {
        Animation f = new Animation();
        f.readFrames( in );
        frames[ i ] = f;
      }
    }
  }

  public final int getFrameTime( int id ) {
    if( frames != null && id >= 0 && frames.length != 0 ) {
      // Ids wrap modulo the count, so any non-negative id is valid.
      id %= frames.length;
      return frames[ id ].frameCount();
    } else {
      return 0;
    }
  }

  public final int getFrameValueAt( int id, int frame, int type )  {
    if( frames != null && id >= 0 && frames.length != 0 ) {
      id %= frames.length;
      return frames[ id ].frameValue( frame, type );
    } else {
      return 0;
    }
  }

  public final void drawFrame( Graphics g, int id, int frame, int x, int y ) {

    if( frames != null && id >= 0 && frames.length != 0 ) {
      id %= frames.length;
      frames[ id ].drawFrame( g, frame, x, y );
    }
  }

  /**
   * On a read error the stack trace is printed and null is returned; callers must check for null.
   */
  public Loader load( DataInputStream in, int layout, Loader useless ) {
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
