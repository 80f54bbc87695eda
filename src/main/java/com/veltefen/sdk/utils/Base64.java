/*
 * Converts between binary data and Base64 text using a 64-character alphabet and '=' padding.
 * encode packs each 3 input bytes into four 6-bit indices into ENCODE_TABLE, padding a final 1- or
 * 2-byte remainder. decode removes spaces, tabs and line breaks, looks each character up in
 * DECODE_TABLE and reverses the packing. It reports malformed input by returning null. Both
 * methods are static and share only the constant tables.
 */
package com.veltefen.sdk.utils;

/**
 * 通用base64 code文本和二进制的转换
 */
public final class Base64 {
	private static boolean isPadding(char octect) {
		return (octect == '=');
	}

	/**
	 * The < 128 test runs first, so a non-ASCII character never indexes past the 128-entry table;
	 * entries of -1 mark characters outside the alphabet.
	 */
	private static boolean isValidBase64Char(char octect) {
		return octect < 128 && DECODE_TABLE[octect] != -1;
	}


	/**
	 * Indexed by character code: holds the 6-bit value of each alphabet character and -1 for every
	 * other code below 128.
	 */
	private static final byte[] DECODE_TABLE = {  
	    //   0   1   2   3   4   5   6   7   8   9  A   B   C   D   E   F  
	    -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,    //   0 -   f 
		-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,    //  10 - 	1f  
	    -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 62, -1, -1, -1, 63,   //  20 -  2f  
	    52, 53, 54, 55, 56, 57, 58, 59, 60, 61, -1, -1, -1, -1, -1, -1,   //  30 -  3f  
	    -1, 00, 01, 02, 03, 04, 05, 06, 07, 8, 9, 10, 11, 12, 13, 14,   //  40 -  4f  
	    15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, -1, -1, -1, -1, -1,   //  50 -  5f  
	    -1, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40,   //  60 -  6f  
	    41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, -1, -1, -1, -1, -1,   //  70 -  7f  
	};  
	      
	  
	/**
	 * Maps a 6-bit value 0..63 to its output character; encode builds each index so it stays in
	 * that range.
	 */
	private static final char[] ENCODE_TABLE = {  
	    //   0   1   2   3   4   5   6   7   8   9  A   B   C   D   E   F  
	    'A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P',   //  00 - 0f  
	    'Q','R','S','T','U','V','W','X','Y','Z','a','b','c','d','e','f',   //  10 - 1f  
	    'g','h','i','j','k','l','m','n','o','p','q','r','s','t','u','v',   //  20 - 2f  
	    'w','x','y','z','0','1','2','3','4','5','6','7','8','9','+','/',   //  30 - 3f  
	};  

    /**
     * 将使用base64 编码的文本还原成二进制数据 
     * @param base64Data_ 使用base64 编码的文本   
     * @return  二进制数据 
     */
	public static byte[] decode(final String  base64Data_) {
		if (base64Data_ == null)
			return null;

		final char[] base64Data = base64Data_.toCharArray();
		// remove white spaces
        int len 			= 0;
        if (base64Data != null){

            // Whitespace is removed in place: kept characters shift left and len counts them, so
            // only the first len entries are read afterwards.
            for (char c1 : base64Data){
                boolean space = (c1 == ' '  || 
                                 c1 == '\r' || 
                                 c1 == '\n' ||
                                 c1 == '\t');
                if (!space)
                    base64Data[len++] = c1;
            }    
        }
		// After stripping, the text must be whole groups of four; e.g. 9 characters including one
		// line break leave len 8 and pass, while 7 would return null.
		if (len % 4 != 0) {
			return null;
		}

		final int numberQuadruple = (len / 4);
		// Empty or all-whitespace input yields an empty array, not null.
		if (numberQuadruple == 0)
			return new byte[0];
		
		// Sized for full groups, and the padded branches below copy into a shorter array; e.g. len
		// 8 gives 2 groups and 6 bytes, trimmed to 4 for "==" or 5 for "=".
		byte      decodedData[]   = new byte[numberQuadruple * 3]; 
		char      d0, d1, d2, d3; 
		byte      b0, b1, b2, b3; 
		int       i               = 0;
		int       encodedIndex    = 0;
		int       dataIndex       = 0;

		// Every group but the last is decoded here, since only the last may hold padding; a '=' in
		// an earlier group fails the validity test and returns null.
		for (i = 0; i < numberQuadruple - 1; i++) {
			// Decode this group of four

			if (!isValidBase64Char(d0 = base64Data[dataIndex++])
					|| !isValidBase64Char(d1 = base64Data[dataIndex++])
					|| !isValidBase64Char(d2 = base64Data[dataIndex++])
					|| !isValidBase64Char(d3 = base64Data[dataIndex++])) {
				return null;
			}

			b0 = DECODE_TABLE[d0];
			b1 = DECODE_TABLE[d1];
			b2 = DECODE_TABLE[d2];
			b3 = DECODE_TABLE[d3];

			// Four 6-bit values hold 24 bits: byte 0 takes b0 and the top 2 bits of b1, byte 1 the
			// low 4 of b1 and top 4 of b2, byte 2 the low 2 of b2 and b3.
			decodedData[encodedIndex++] = (byte) (b0 << 2 | b1 >> 4);
			decodedData[encodedIndex++] = (byte) ((b1 & 0x0f) << 4 | (b2 >> 2) & 0x0f);
			decodedData[encodedIndex++] = (byte) (b2 << 6 | b3);
		}

		// decode last group of four
		d0 = base64Data[dataIndex++];
		d1 = base64Data[dataIndex++];
		// The first two characters of the last group must be alphabet characters; padding is
		// accepted only in the third and fourth positions.
		if (isValidBase64Char(d0) && isValidBase64Char(d1)) {
			b0 = DECODE_TABLE[d0];
			b1 = DECODE_TABLE[d1];
		} else {
			return null;
		}
		
		d2 = base64Data[dataIndex++];
		d3 = base64Data[dataIndex++];
		if (isValidBase64Char(d2) && isValidBase64Char(d3)) {
			b2 = DECODE_TABLE[d2];
			b3 = DECODE_TABLE[d3];
			decodedData[encodedIndex++] = (byte) (b0 << 2 | b1 >> 4);
			decodedData[encodedIndex++] = (byte) ((b1 & 0x0f) << 4 | (b2 >> 2) & 0x0f);
			decodedData[encodedIndex++] = (byte) (b2 << 6 | b3);
			return decodedData;
		} else if (isPadding(d2) && isPadding(d3)) {
			// With "==" only 8 data bits remain, so the low 4 bits of b1 must be zero, otherwise
			// null is returned.
			if ((b1 & 0xf) != 0) {
				return null;
			}

			// Here i equals numberQuadruple - 1 and encodedIndex equals i * 3, so tmp holds the
			// earlier groups plus one byte; e.g. 2 groups give length 4 with the new byte at index
			// 3.
			byte[] tmp = new byte[i * 3 + 1];
			System.arraycopy(decodedData, 0, tmp, 0, i * 3);
			tmp[encodedIndex] = (byte) (b0 << 2 | b1 >> 4);
			return tmp;
		} else if (!isPadding(d2) && isPadding(d3)) {
			b2 = DECODE_TABLE[d2];
			// With a single '=' 16 data bits remain, so the low 2 bits of b2 must be zero.
			if ((b2 & 0x3) != 0) {
				return null;
			}

			byte[] tmp = new byte[i * 3 + 2];
			System.arraycopy(decodedData, 0, tmp, 0, i * 3);
			tmp[encodedIndex++] = (byte) (b0 << 2 | b1 >> 4);
			tmp[encodedIndex] = (byte) ((b1 & 0xf) << 4 | (b2 >> 2) & 0xf);
			return tmp;
		} else {
			// A '=' followed by an alphabet character, or any other character, ends here.
			return null;
		}
	}

	/**
	 * 将二进制数据编码为base64文本
	 * @param  binaryData 二进制数据
	 * @return  返回base64 编码的文本
	 */
	public static String encode(final byte[] binaryData) {

		if (binaryData == null)
			return null;

		// The bit count splits into whole 24-bit triplets and 0, 8 or 16 leftover bits; e.g. 5
		// bytes give 40 bits, 1 triplet, 16 leftover and 8 output characters.
		int lengthDataBits = (binaryData.length * 8);
		if (lengthDataBits == 0) {
			return "";
		}
		
		int fewerThan24bits = lengthDataBits % 24;
        int numberTriplets  = (lengthDataBits / 24); 
        char encodedData[]  = null;
        // Four characters per triplet, plus one padded group of four when bits are left over.
        encodedData         = new char[numberTriplets * 4 + (fewerThan24bits != 0 ? 4 : 0)];
        
        int i               = 0;
        int encodedIndex    = 0;
        int dataIndex       = 0;

        byte k = 0, l = 0, b1 = 0, b2 = 0, b3 = 0;

        for (i = 0; i < numberTriplets; i++) {
            b1  = binaryData[dataIndex++];
            b2  = binaryData[dataIndex++];
            b3  = binaryData[dataIndex++];
            // l keeps the low 4 bits of b2 and k the low 2 bits of b1; they become the upper bits
            // of the third and second characters.
            l   = (byte) (b2 & 0x0f);
            k   = (byte) (b1 & 0x03);		
			
            // >> on a negative byte copies the sign bit in, and the XOR clears those copied bits;
            // e.g. b1 = -1 shifts to -1, and the XOR leaves low byte 0x3F = 63, as for unsigned
            // 0xFF >>> 2. val2 and val3 repeat this with 4- and 6-bit shifts.
            byte val1 = ((b1 & SIGN) == 0) 
		            ? (byte) (b1 >> 2) 
		            : (byte) ((b1) >> 2 ^ 0xc0);
            byte val2 = ((b2 & SIGN) == 0) 
		            ? (byte) (b2 >> 4) 
		            : (byte) ((b2) >> 4 ^ 0xf0);
            byte val3 = ((b3 & SIGN) == 0) 
		            ? (byte) (b3 >> 6) 
		            : (byte) ((b3) >> 6 ^ 0xfc);

            encodedData[encodedIndex++] = ENCODE_TABLE[val1];
            encodedData[encodedIndex++] = ENCODE_TABLE[val2 | (k << 4)];
            encodedData[encodedIndex++] = ENCODE_TABLE[(l << 2) | val3];
            encodedData[encodedIndex++] = ENCODE_TABLE[b3 & 0x3f];
        }

        // form integral number of 6-bit groups
        if (fewerThan24bits == 8) {
            // One byte left: its top 6 bits make one character, its low 2 bits shifted left by 4
            // make a second, then two '=' follow.
            b1                          = binaryData[dataIndex];
            k                           = (byte) (b1 & 0x03);
			
            byte val1 = ((b1 & SIGN) == 0) 
		            ? (byte) (b1 >> 2) 
		            : (byte) ((b1) >> 2 ^ 0xc0);
            encodedData[encodedIndex++] = ENCODE_TABLE[val1];
            encodedData[encodedIndex++] = ENCODE_TABLE[k << 4];

            encodedData[encodedIndex++] = PADDING;
            encodedData[encodedIndex++] = PADDING;


        } else if (fewerThan24bits == 16) {
            // Two bytes left: 16 bits make three characters, the last holding the low 4 bits of b2
            // shifted left by 2, then one '=' follows.
            b1  = binaryData[dataIndex++];
            b2  = binaryData[dataIndex];

            l   = (byte) (b2 & 0x0f);
            k   = (byte) (b1 & 0x03);
			
            byte val1 = ((b1 & SIGN) == 0) 
		            ? (byte) (b1 >> 2) 
		            : (byte) ((b1) >> 2 ^ 0xc0);
            byte val2 = ((b2 & SIGN) == 0) 
		            ? (byte) (b2 >> 4) 
		            : (byte) ((b2) >> 4 ^ 0xf0);

            encodedData[encodedIndex++] = ENCODE_TABLE[val1];
            encodedData[encodedIndex++] = ENCODE_TABLE[val2 | (k << 4)];
            encodedData[encodedIndex++] = ENCODE_TABLE[l << 2];

            encodedData[encodedIndex++] = PADDING;
        }


		
		return new String(encodedData);
	}	
    /**
     * A byte ANDed with this is nonzero exactly when it is negative, because sign extension sets
     * bit 7 and every bit above it.
     */
    private       static final int      SIGN    = 0xFFFFFF80;
    private       static final char     PADDING = '=';

	
}
