/**
* Builds the community score URL with a checksum as an anti hack measure.
*/
public final class CommunityUrl
{
    /** Guid bits below. */
    public static long          guidHigh = 0;
    public static int           guidMid = 0;
    public static int           guidLow = 0;

    /**
     * random number generator state, initialized from the system clock.
     */
    private static long randomState = System.currentTimeMillis();

    /**
     * Create a community URL, defined as baseUrl=guid&l=language&s=scorehash
     *
     * The guid is a 128 bit large number composed of 3 bit fields, see generateGuid
     * The language field contains the language code.
     */
    public static final String createCommunityURL(int totalScore, String language)
    {
        if (DebugFlags.assertEnabled && Localization.communityUrl == null)
        {
            System.out.println("ASSERT communityURL null");
        }

        if (DebugFlags.traceEnabled) System.out.println("createCommunityURL:");

        // compute the guid
        String guidParam = generateGuid();

        // compute the security check field
        String scoreHash = buildChecksum(totalScore, hashSeed(guidParam));

        if (DebugFlags.traceEnabled)
        {
            System.out.println("Main.createCommunityURL: guidParam="+guidParam);
        }

        StringBuffer urlb = new StringBuffer();

        urlb.append(Localization.communityUrl);
        urlb.append("=");
        urlb.append(guidParam);
        urlb.append("&l=");
        urlb.append(language);
        urlb.append("&s=");
        urlb.append(scoreHash);

        String url = urlb.toString();

        if(DebugFlags.traceEnabled)
        {
            System.out.println("totalScore:" + totalScore + " Main.createCommunityURL: url="+url);
        }

        return url;
    }

    private static int hashSeed(String guidString)
    {
        long n = 0;
        // Only the first 16 hex digits (the guidHigh part) feed the seed. The shift after each
        // digit leaves n shifted by 4 more bits, dropping the top digit.
        for (int i = 0; i < guidString.length() && i<16; i++)
        {
            char ch = guidString.charAt(i);
            int val = "0123456789abcdef".indexOf(ch);
            n |= (0xf & val);
            n <<= 4;
        }

        int seed = (((int)n) + 19760418);
        // A zero seed would keep the loop result at zero, so it is replaced by the constant.
        if (0 == seed) seed = 19760418;

        int mod = seed * seed * 3 + seed;
        int add = seed * seed * 7 + seed;

        // The round count comes from the GID value in the URL; without GID there are no rounds,
        // and a non-numeric value throws.
        int rounds = parseGid(Localization.communityUrl);

        for(int i = 0; i < rounds; i++)
        {
            seed *= mod;
            seed += add;
            // Arithmetic shift: the seed keeps its sign.
            seed >>= 4;
        }

        return seed;
    }

    private static int parseGid(String url)
    {
       int ix = url.indexOf("GID=");
       if (ix < 0) return 0;
       int startIx = ix + 4;

       int endIx = url.indexOf("&", startIx);
       if (endIx < 0)
       {
           endIx = url.length();
       }

       int gid = Integer.parseInt(url.substring(startIx, endIx));
       return gid;
    }

    private static String buildChecksum(int score, int seed)
    {
        // return encoded total score so server can validate
        int encoded = score ^ seed;
        // The checksum makes the encoded value's four bytes sum to 0 mod 256: bytes 01 02 03 04
        // sum to 10, giving csum 246 (f6).
        int csum =
            (256 -
                ((
                    ((encoded) & 0x000000ff)
                  + ((encoded >> 8)  & 0x000000ff)
                  + ((encoded >> 16) & 0x000000ff)
                  + ((encoded >> 24) & 0x000000ff)
                ) & 0x000000ff
            )) & 0x000000ff;

        StringBuffer sb = new StringBuffer();

        // make sure there are 2 digits for the checksum
        String csumstr = Integer.toHexString(csum);

        // toHexString gives one or two digits here, so one leading zero pads it to two.
        if (csumstr.length() != 2)
        {
            sb.append('0');
        }
        sb.append(csumstr);

        // append encoded total score as hex string
        String scorestr = Integer.toHexString( encoded );
        // The encoded score is written without padding, 1 to 8 hex digits.
        sb.append(scorestr);
        return sb.toString();
    }

    /**
     * Outputs lower case hexadecimal digits.
     */
    private static String generateGuid()
    {
        // 16 digits from guidHigh, then 8 each from guidMid and guidLow: 32 hex digits in all.
        char[] buf = new char[32];
        writeHex (buf,  0, 16, guidHigh);
        writeHex (buf, 16,  8, guidMid);
        writeHex (buf, 24,  8, guidLow);

        return new String(buf);
    }

    private static void writeHex (char[] output, int oset, int nchars, long val)
    {
        for (int i = nchars - 1; i >= 0; i--)
        {
            // Most significant digit first. The int values are sign-extended to long, but only
            // their low 8 digits are written.
            output[oset++] = "0123456789abcdef".charAt((int)( (val >>> (4*i)) & 0xF));
        }
    }

    /**
     * Returns the top numBits bits of a 48 bit linear congruential
     * generator using the constants of java.util.Random.
     */
    public static final int nextRandom(int numBits)
    {
        // The mask keeps the state at 48 bits. numBits must be 1 to 32; a larger count loses the
        // top bits in the int cast.
        randomState = ( (randomState * 0x5DEECE66DL + 0xBL) & ((1L << 48) - 1) );
        return (int) (randomState >>> (48 - numBits));
    }
}
