package belrarix.utilities;

/***
 * This class is used to change data from one data type to another
 */
@SuppressWarnings("unused")
public class SerialUtil {

	/***
	 * Converts this given value to a hex string. The returned string will be prepended with zero's until it has the correct
	 *  number of digit positions
	 * @param val numeric value to convert to hex
	 * @param digits number of digits for the resulting hex string
	 * @return hex string
	 */
	public static String toHexString(int val, int digits) {
		String s = Integer.toHexString(val);
		int length = s.length();
		// Integer.toHexString gives the two's complement form for negatives, e.g. -1 is
		// "ffffffff". Padding adds leading zeros and truncation keeps the low digits: 0x1A3 gives
		// "01A3" for 4 digits and "A3" for 2.
		if (length < digits) {
			for (int i = 0; i < (digits - length); i++) {
				s = "0" + s;
			}
		}
		else if (length > digits) {
			s = s.substring((length - digits), length);
		}
		return s.toUpperCase();
	}

	/***
	 * Converts this given value to a hex string. The returned string will be prepended with zero's until it has the correct
	 *  number of digit positions
	 * @param val numeric value to convert to hex
	 * @param digits number of digits for the resulting hex string
	 * @return hex string
	 */
	public static String toHexString(long val, int digits) {
		String s = Long.toHexString(val);
		int length = s.length();
		// Same padding and truncation as the int version, starting from the 16-digit form for
		// negative longs.
		if (length < digits) {
			for (int i = 0; i < (digits - length); i++) {
				s = "0" + s;
			}
		}
		else if (length > digits) {
			s = s.substring((length - digits), length);
		}
		return s.toUpperCase();
	}

	/***
	 * Removes the '0x' and whitespace from a hex string
	 * @param hexString hexstring
	 * @return trimmmed hex string
	 */
	public static String trimHexString(String hexString) {
		return hexString.replace("0x", "").replace(" ", "");
	}

	public static String toFormattedHexString(byte[] ba) {
		return toFormattedHexString(ba, false);
	}

	/***
	 * Converts this given byte array to a hex string that can be used in a profile specification document
	 * This is a shorthand method for calling {@link #toHexString(byte[], boolean, boolean)} without spaces while
	 * prepending '0x' to the output String
	 * @param ba array to process into hex string
	 * @return hex string
	 */
	public static String toFormattedHexString(byte[] ba, boolean reverse) {
		// An empty array yields "" without the "0x" prefix.
		if (ba.length == 0) {
			return "";
		}
		// Output has no spaces: {0x01, 0xAB} gives "0x01AB", or "0xAB01" when reversed.
		return "0x" + toHexString(ba, false, reverse);
	}

	public static String toHexString(byte[] val) {
		return toHexString(val, true, false);
	}

	/***
	 * Converts a byte array to hex string
	 * @param val value to convert to hex string
	 * @param spaceRequired if true, add space as delimiter
	 * @return hex string
	 */
	public static String toHexString(byte[] val, boolean spaceRequired, boolean reverse) {
		StringBuilder sb = new StringBuilder();
		// %X on a byte prints a negative value in unsigned form, so (byte) -1 becomes "FF".
		String formatString = spaceRequired ? "%02X " : "%02X";
		for (byte b : val) {
			if (reverse) {
				// Inserting each byte at the front reverses the byte order. With spaces on, each
				// byte keeps its trailing space: {0x01, 0x02} gives "01 02 " forward and "02 01 "
				// reversed.
				sb.insert(0, String.format(formatString, b));
			} else {
				sb.append(String.format(formatString, b));
			}
		}
		return sb.toString();
	}

	/***
	 * Converts the given integer to an unsigned byte (by applying the mask 0xFF)
	 * @param i integer to convert to byte
	 * @return input integer as an unsigned byte
	 */
	public static byte intToUnsignedByte(int i) {
		return (byte) (i & 0xFF);
	}

	/***
	 * Translates the given byte as an integer. This will truncate the sign bit
	 * @param b byte to translate into an integer
	 * @return byte as an unsigned integer
	 */
	public static int byteToInt(byte b) {
		// The mask drops sign extension, so (byte) 0x80 gives 128 rather than -128.
		return b & 0xFF;
	}

	/***
	 * Converts the given byte into a 16+ bit integer
	 * @param b byte to convert
	 * @return byte as a short
	 */
	public static short byteToShort(byte b) {
		return (short) (b & 0xFF);
	}

	/***
	 * Converts a 8-bit byte array to a 32-bit signed integer value
	 * @param b byte array
	 * @return int.
	 */
	public static int bytesToSignedInt(byte[] b) {
		int val = 0;
		int shift = 0;

		// Reading the last element means an empty array throws ArrayIndexOutOfBoundsException.
		boolean isNegative = b[b.length - 1] < 0;
		b = b.clone(); // the caller's array stays as it is
		b[b.length - 1] &= ~(1 << 7); //remove the sign bit

		//convert the byte array to an integer
		for (int i = 0; i < b.length; i++) {
			// Index 0 is the least significant byte: {0x34, 0x12} gives 0x1234.
			val += (b[i] & 0xFF) << shift;
			shift += 8;
		}

		if(isNegative) {
			val -= 1 << (shift - 1); //the sign bit weighs minus 2 to the power of its position
		}
		return val;
	}

	/***
	 * Converts a string of hex digits (representing a multi-byte number in big endian format) to an array of bytes
	 * datatype
	 * @param s string to convert
	 * @return array of bytes
	 */
	public static byte[] hexStringToMSBByteArray(String s) {
		// replace removes every "0x" in the string, not only a leading one.
		s = s.replace("0x", ""); //remove any beginning hex denoters
		if (validHexString(s)) {
			int len = s.length();
			if ((len % 2) != 0) {
				len++;
				s = "0" + s;
			}
			byte[] data = new byte[len / 2];
			for (int i = 0; i < len; i += 2) {
				// Pairs are read from the end of the string, so index 0 gets the last two digits.
				// "0x1234" gives {0x34, 0x12}, and "123" is padded to "0123", giving {0x23, 0x01}.
				data[i / 2] =
						(byte)((Character.digit(s.charAt(len-2 - i), 16) << 4) + Character.digit(s.charAt(len-1 - i), 16));
			}
			return data;
		} else {
			throw new IllegalArgumentException("Invalid Hex String: '" + s + "'");
		}
	}

	/***
	 * Converts a string of hex digits (representing a multi-byte number in big endian format) to an array of bytes
	 * @param s hexString to convert to a byte array
	 * @param numOfBytes Number of bytes for the resultant array. If this number is less than the number of bytes represented
	 *                   by the given string, the array will automatically be resized to support the bytes represented by the
	 *                   string. If the numOfBytes is greater than the number of bytes represented by the string, extra bytes
	 *                   will be prepended to the array with the value 0
	 * @return array of bytes representing the given hex string
	 */
	public static byte[] hexStringToMSBByteArray(String s, int numOfBytes) {
		s = s.replace("0x", ""); //remove any beginning hex denoters
		if (validHexString(s)) {
			int len = s.length();
			// Zeros are prepended only when the string is shorter than numOfBytes bytes; a longer
			// string is kept whole, with one zero before an odd digit count. "1A3" with 3 bytes
			// becomes "0001A3" and yields {0xA3, 0x01, 0x00}.
			int adjust = ((numOfBytes * 2) - len);
			if (adjust  > 0) {
				for (int i = 0; i < adjust; i++) {
					s = "0" + s;
				}
				len = s.length();
			} else if ((len % 2) != 0) {
				len++;
				s = "0" + s;
			}
			byte[] data = new byte[len / 2];
			for (int i = 0; i < len; i += 2) {
				data[i / 2] =
						(byte)((Character.digit(s.charAt(len-2 - i), 16) << 4) + Character.digit(s.charAt(len-1 - i), 16));
			}
			return data;
		} else {
			throw new IllegalArgumentException();
		}
	}

	/***
	 * Converts a string of hex digits to an array of bytes with the LSB appearing first.
	 * @param s string to convert to a byte array
	 * @return array of bytes. Index 0 of the array is the LSB of the hex String
	 */
	public static byte[] hexStringToLSBByteArray(String s) {
		s = s.replace("0x", "");
		if (validHexString(s)) {
			int len = s.length();
			if ((len % 2) != 0) {
				len++;
				s = "0" + s;
			}
			byte[] data = new byte[len / 2];
			for (int i = 0; i < len; i += 2) {
				// Pairs are read left to right, so index 0 holds the first two digits: "1234"
				// gives {0x12, 0x34}.
				data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
			}
			return data;
		}
		else {
			throw new IllegalArgumentException("Invalid hex string: " + s);
		}
	}

	/***
	 * Creates a byte from a hex string value (Assumes signed byte)
	 * @param s the string of characters to convert to hex
	 * @return the byte value
	 */
	public static byte hexStringToByte(String s) {
		try{
			s = s.replace("0x", "");
			if ((s.length() % 2) != 0) {
				s = "0" + s;
			}
			// Only the low 8 bits are kept, so "1FF" gives (byte) 0xFF, i.e. -1. Empty input,
			// non-hex digits and values beyond int range such as "FFFFFFFF" all end in the catch
			// and return 0, the same result as "00".
			int val = Integer.parseInt(s, 16);
			return (byte)(val & 0xFF);
		} catch (NumberFormatException e) {
      // do nothing
		}
		return 0;
	}

	/***
	 * Converts a hex string into a 16+ bit signed short
	 * @param s string to convert
	 * @return short
	 */
	public static short hexStringToShort(String s) {
		try{
			s = s.replace("0x", "");
			if ((s.length() % 2) != 0) {
				s = "0" + s;
			}
			// Only the low 16 bits are kept: "1FFFF" gives (short) 0xFFFF, i.e. -1. Parse
			// failures, including empty input and values beyond int range, return 0.
			int val = Integer.parseInt(s, 16);
			return (short)(val & 0xFFFF);
		} catch (NumberFormatException e) {
      // do nothing
    }
		return 0;
	}

	/***
	 * Converts the given list of ascii bytes to its character complement
	 * @param hex hex string to convert
	 * @return ASCII string
	 */
	public static String hexToAscii(String hex){
		String hexString = hex.replaceAll("\\s+", "").replaceAll("0x", "");
		// The loop stops at length - 1, so an odd trailing digit is dropped. Each pair becomes one
		// char from 0 to 255, and a non-hex pair throws NumberFormatException.
		StringBuilder sb = new StringBuilder();
		//49204c6f7665204a617661 split into two characters 49, 20, 4c...
		for( int i=0; i<hexString.length()-1; i+=2 ){
			//grab the hex in pairs
			String output = hexString.substring(i, (i + 2));
			//convert hex to decimal
			int decimal = Integer.parseInt(output, 16);
			//convert the decimal to character
			sb.append((char) decimal);
		}
		return sb.toString();
	}

	/***
	 * Determine if the given bit is set at the given location. LSB is position 0
	 * @param bitmap bitmap to process
	 * @param location location to test
	 * @return true if the bit is set
	 */
	public static boolean isBitSet(int bitmap, int location) {
		if (location < 0) {
			throw new IllegalArgumentException("Invalid Location");
		}
		// Java uses only the low 5 bits of an int shift count, so a location of 32 or more tests
		// bit location % 32; 32 tests bit 0.
		return (bitmap & 1 << location) == (1 << location);
	}

	/***
	 * Converts a HEX string to a byte array. This method assumes big-endian
	 * @param s the string of characters to convert to hex
	 * @return byte array
	 * @throws IllegalArgumentException if the given value is an invalid hex string
	 */
	public static byte[] toByteArray(String s) {
		if (s == null) {
			throw new IllegalArgumentException("Hex String Cannot Be Null");
		}

		//remove existing padding
		s = s.replace(",", "").replace(" ", "").replace("0x", "");

		// Separators were stripped first, so "0x01, 0x02" reaches this check as "0102" and becomes
		// {0x01, 0x02}, first pair at index 0.
		if (!validHexString(s)) {
			throw new IllegalArgumentException("Invalid Hex String: " + s);
		}
		// validHexString accepts the empty string, so this check is what rejects "" and single
		// digits.
		if(s.length()<2) {
		  throw new IllegalArgumentException("Invalid Hex String: " + s + ". Requires atleast 2 hex digits");
    }

		// An odd length is rejected here rather than padded with a leading zero.
		if ((s.length() % 2) != 0) {
			//illegal string. The packet formed from this string cannot contain nibble values
			throw new IllegalArgumentException("Invalid Hex String: " + s + ". Requires even number of bytes");
		}

		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] =
					(byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	/***
	 * Creates a byte array of <i>numBytes</i> size of the given long value. This method assumes little-endian order.
	 * @param l value to convert to byte array
	 * @param numBytes the number of bytes in the resulting array
	 * @return array of bytes
	 * @throws IllegalArgumentException if the given arguments are invalid
	 */
	@SuppressWarnings("Duplicates")
	public static byte[] toByteArray(long l, int numBytes) {
		if (numBytes < 1) {
			throw new IllegalArgumentException("Invalid argument " + numBytes);
		}
		byte[] data = new byte[numBytes];
		for (int i = 0; i < numBytes; i++) {
			// Little-endian: 0x1234 with 2 bytes gives {0x34, 0x12}. A negative value fills the
			// upper bytes with its sign, e.g. -2 with 3 bytes gives {0xFE, 0xFF, 0xFF}.
			data[i] = (byte) ((l >> (8 * i)) & 0xFF);
		}
		return data;
	}

	/***
	 * Converts the given long to a <b>LITTLE ENDIAN</b> equivalent byte array
	 * @param l long value
	 * @return byte array representing the given long
	 */
	public static byte[] toByteArray(long l) {
		return toByteArray(l, 8);
	}

	/***
	 * Converts the given integer to a <b>LITTLE ENDIAN</b> equivalent byte array
	 * @param i integer to convert to a byte array
	 * @return Array representing the given integer
	 */
	public static byte[] toByteArray(int i) {
		return toByteArray(i, 4);
	}

	/***
	 * Converts the given short integer value to a <b>LITTLE ENDIAN</b> equivalent byte array
	 * @param s integer to convert
	 * @return Array of bytes representing the given short integer
	 */
	public static byte[] toByteArray(short s) {
		return toByteArray(s, 2);
	}

	/***
	 * Converts the given byte to a byte array representation
	 * @param b byte to convert
	 * @return Array containing the given byte
	 */
	public static byte[] toByteArray(byte b) {
		return toByteArray(b, 1);
	}

	/***
	 * Determines if a hex value is a valid hex. The hex value should not contain a prepended '0x'
	 * @param s string to evaluate as hex
	 * @return true if the value is a valid hex
	 */
	public static boolean validHexString(String s) {
		// The empty string counts as valid, so the hex-to-array converters return an empty array
		// for "" or "0x".
		return s.isEmpty() || s.matches("[\\dA-Fa-f0-9]+");
	}

	/***
	 * Determines if a hex value is a valid hex and has a padding byte
	 * @param s string to evaluate as hex packet
	 * @return true if the value is a valid hex
	 */
	public static boolean isValidHexByteString(String s) {
		// Every byte needs exactly two digits, each optionally led by "0x", and bytes must be
		// separated by one or two commas or spaces plus an optional space. "0x01, 0x02" and "01
		// 02" match; "1", "0102" and "01," do not.
		return s.trim().matches("((0x)*[0-9a-fA-F]{2}[, ]{1,2} {0,1})*((0x)*[0-9a-fA-F]{2})");
	}

	/***
	 * Reverses the given array of bytes.
	 * @param val value to reverse
	 * @return reversed byte array
	 */
	public static byte[] reverseByteArray(byte[] val) {
		// A new array is returned and the input is left unchanged; an empty input gives an empty
		// array.
		byte[] ba = new byte[val.length];
		int j = val.length - 1;
		for (int i = 0; i < val.length && j >= 0; i++, j--) {
			ba[i] = val[j];
		}
		return ba;
	}
}
