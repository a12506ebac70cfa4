import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * One animation of a FrameSet: a list of frames, each frame one SpriteLayer.
 */
public class Animation {
  public SpriteLayer[] layers;

  public Animation() {

  }

  /**
   * The first byte is the frame count, then that many SpriteLayer records in order. A count above
   * 0 replaces any earlier layers; a count of 0 keeps them.
   */
  public final void readFrames( InputStream in ) throws IOException {
    int frameCount = 0;
    // The first byte is the frame count; with 0 or end of stream, layers stays null.
    if( ( frameCount = in.read() ) > 0 ) {
      layers = new SpriteLayer[ frameCount ];
      for( int i = 0; i < frameCount; i++ ) {
        SpriteLayer l = new SpriteLayer();
        l.load( in );
        layers[ i ] = l;
      }
    }
  }

  public final int frameCount() {
    return layers == null ? 0 : layers.length;
  }

  /**
   * Returns 0 for a negative frame or no frames. Otherwise the frame wraps, so frame 5 of 3 frames
   * reads frame 2.
   */
  public final int frameValue( int frame, int type ) {
    if( layers != null && frame >= 0 && layers.length != 0 ) {
      // Frames wrap modulo the count, as FrameSet does for animation ids.
      frame %= layers.length;
      return layers[ frame ].getBound( type );
    } else {
      return 0;
    }
  }

  /**
   * A negative frame, or an animation with no frames, draws nothing.
   */
  public final void drawFrame( Graphics g, int frame, int x, int y ) {
    if( layers != null && frame >= 0 && layers.length != 0 ) {
      frame %= layers.length;
      layers[ frame ].paint( g, x, y );
    }
  }
}
