/**
 * Adds no members to Loader; SequenceTable implements it to supply load.
 */
public interface Component extends Loader
{
}
