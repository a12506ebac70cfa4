import java.io.DataInputStream;

/**
 * A resource type that ResourceManager reads from a package. The instance in the loader table is a
 * factory: load reads exactly size bytes of body and returns the new resource object.
 */
public interface Loader {
  /**
   * Reading more or fewer than size bytes shifts everything read after it.
   */
  Loader load( DataInputStream in, int size, Loader previous );
}
