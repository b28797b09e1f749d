package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.io.PrintStream;
import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

/**
 * Debug is the class to control GSS diagnostic messages. 
 *
 * There are two ways to enable debug messages. One way is to
 * supply a debug setting that is read once when the class is loaded
 * and the other way is to change the Debug object's state.
 *
 * The debug setting is a list of tokens; each token turns on one or more
 * message categories, turns on all debugging, turns off debugging, or
 * prints the usage text and stops the application.
 *
 * If no debug setting is present, application messages are turned on. 
 *
 * When a Debug object is created, it receives its bitpattern from the debug setting,
 * unless a BitSet is passed to the constructor, in which case that BitSet is used
 * as its bitpattern. This internal bit pattern, 
 * in conjunction with out() and on() method calls will drive the behavior 
 * expected from the Debug object. 
 */
public class Debug {
	/**
	 * Use OPTS_ALL to enable all debugging options
	 */
	public static final int OPTS_ALL = 1;

	/**
	 * Use OPTS_OFF to disable debugging
	 */
	public static final int OPTS_OFF = 2;

	/**
	 * Use OPTS_CAT_APPLICATION to see application messages
	 */
	public static final int OPTS_CAT_APPLICATION = 3;

	/**
	 * Use OPTS_CAT_CONTEXT to see GSSContext messages
	 */
	public static final int OPTS_CAT_CONTEXT = 4;

	/**
	 * Use OPTS_CAT_CREDENTIAL to see GSSCredential messages
	 */
	public static final int OPTS_CAT_CREDENTIAL = 5;

	/**
	 * Use OPTS_CAT_MARSHAL to see marshaling messages
	 */
	public static final int OPTS_CAT_MARSHAL = 6;

	/**
	 * Use OPTS_CAT_MIC to see getMIC and verifyMIC messages
	 */
	public static final int OPTS_CAT_MIC = 7;

	/**
	 * Use OPTS_CAT_PROVIDER to see provider messages
	 */
	public static final int OPTS_CAT_PROVIDER = 8;

	/**
	 * Use OPTS_CAT_WRAP to see wrap and unwrap messages
	 */
	public static final int OPTS_CAT_WRAP = 9;

	/**
	 * Use OPTS_CAT_UNMARSHAL to see unmarshaling messages
	 */
	public static final int OPTS_CAT_UNMARSHAL = 10;

	/**
	 * Use OPTS_CAT_QOP to see supported QOP message strings
	 */
	public static final int OPTS_CAT_QOP = 11;

	/**
	 * There are 12 debug settings available for developers.
	 */
	private final int bitCount = 12;

	private BitSet options = new BitSet(bitCount);
	private PrintStream output = System.out;
	private HexDumpEncoder hexEncoder = new HexDumpEncoder();
	private static String debugProperty;
	private static String usageText;

	/* Message prefixes, indexed by option number */
	private static final String[] categoryLabels = {
			Debug.decodeString(Debug.decodeChars("")), Debug.decodeString(Debug.decodeChars("")),
			Debug.decodeString(Debug.decodeChars("")), Debug.decodeString(Debug.decodeChars("")),
			Debug.decodeString(Debug.decodeChars("")), Debug.decodeString(Debug.decodeChars("")),
			Debug.decodeString(Debug.decodeChars("")), Debug.decodeString(Debug.decodeChars("")),
			Debug.decodeString(Debug.decodeChars("")), Debug.decodeString(Debug.decodeChars("")),
			Debug.decodeString(Debug.decodeChars("")), Debug.decodeString(Debug.decodeChars("")),
	};

	/* Strings used for matches and messages */
	private static String[] encodedStrings = { Debug.decodeString(Debug.decodeChars("")),
			Debug.decodeString(Debug.decodeChars("")), Debug.decodeString(Debug.decodeChars("")),
			Debug.decodeString(Debug.decodeChars("")), Debug.decodeString(Debug.decodeChars("")),
			Debug.decodeString(Debug.decodeChars("")), Debug.decodeString(Debug.decodeChars("")),
			Debug.decodeString(Debug.decodeChars("")), Debug.decodeString(Debug.decodeChars("")),
			Debug.decodeString(Debug.decodeChars("")), Debug.decodeString(Debug.decodeChars("")),
			Debug.decodeString(Debug.decodeChars("")), Debug.decodeString(Debug.decodeChars("")),
			Debug.decodeString(Debug.decodeChars("")), Debug.decodeString(Debug.decodeChars("")),
			Debug.decodeString(Debug.decodeChars("")), Debug.decodeString(Debug.decodeChars("")),
			Debug.decodeString(Debug.decodeChars("")), Debug.decodeString(Debug.decodeChars("")),
			Debug.decodeString(Debug.decodeChars("")), Debug.decodeString(Debug.decodeChars("")),
			Debug.decodeString(Debug.decodeChars("")), Debug.decodeString(Debug.decodeChars("")),
			Debug.decodeString(Debug.decodeChars("")), Debug.decodeString(Debug.decodeChars("")),
			Debug.decodeString(Debug.decodeChars("")), Debug.decodeString(Debug.decodeChars("")),
			Debug.decodeString(Debug.decodeChars("")), Debug.decodeString(Debug.decodeChars("")),
			Debug.decodeString(Debug.decodeChars("")), Debug.decodeString(Debug.decodeChars("")),
			Debug.decodeString(Debug.decodeChars("")), Debug.decodeString(Debug.decodeChars("")),
			Debug.decodeString(Debug.decodeChars("")), Debug.decodeString(Debug.decodeChars("")),
			Debug.decodeString(Debug.decodeChars("")), Debug.decodeString(Debug.decodeChars("")),
	};

	/**
	 * Reads the debug setting and builds the usage text.
	 */
	static {
		try {
			debugProperty = (String) AccessController.doPrivileged(new DebugPropertyReader());
		} catch (Exception e) {
			System.err.println(Debug.decodeString(Debug.decodeChars(""))
					+ e.toString());
			debugProperty = null;
		}

		usageText = Debug.decodeString(Debug.decodeChars(""));
	}

	/**
	 * Debug uses no argument constructor.
	 * It initializes internal debug handlers from the debug setting.
	 */
	public Debug() {
		try {
			/* Set desired bits so on() and out() commands work properly */
			loadOptions();
		} catch (Exception e) {
			/* Print error message to stdout */
			System.out.println(encodedStrings[11] + e.toString());
			options = new BitSet(bitCount);
		}
	}

	/**
	 * Use this constructor to set internal debug handlers outside the GSS runtime.
	 *
	 * @param options is generated by the calling object. Null will force Debug to use 
	 * the debug setting.
	 */
	public Debug(BitSet options) {
		try {
			/* Set desired bits so on() and out() commands work properly */
			if (options != null) {
				this.options = options;
			} else {
				loadOptions();
			}
		} catch (Exception e) {
			/* Print error message to stdout */
			System.out.println(encodedStrings[11] + e.toString());
			options = new BitSet(bitCount);
		}
	}

	/**
	 * Used for outputting a single string message,
	 * usually the name of a method or trace message.
	 * @param optionMessageNumber integer value defined within the Debug class.
	 * @param message the string to be printed by this method
	 */
	public void out(int optionMessageNumber, String message) {
		switch (optionMessageNumber) {
		case OPTS_ALL:
		case OPTS_OFF:
			break;
		default:
			try {
				if (on(optionMessageNumber)) {
					System.out.println(categoryLabels[optionMessageNumber] + message);
					System.out.flush();
				}
			} catch (Exception e) {
				/* Print error message to stdout */
				System.out.println(encodedStrings[12] + e.toString());
				options = new BitSet(bitCount);
			}
			break;
		}
	}

	/**
	 * Use for printing the contents of a byte array.
	 *
	 * @param optionMessageNumber integer value defined within the Debug class.
	 * @param bytes a collection of bytes to be hexdumped
	 */
	public void out(int optionMessageNumber, byte[] bytes) {
		switch (optionMessageNumber) {
		case OPTS_ALL:
		case OPTS_OFF:
			break;
		default:
			try {
				if (on(optionMessageNumber)) {
					if (bytes != null) {
						String hexdump = hexEncoder.encodeBuffer(bytes);
						System.out.println(categoryLabels[optionMessageNumber] + hexdump);
						System.out.flush();
					} else {
						/* log special message for a null array */
						System.out.println(categoryLabels[optionMessageNumber] + encodedStrings[13]);
						System.out.flush();
					}
				}
			} catch (Exception e) {
				/* Print error message to stdout */
				System.out.println(encodedStrings[14] + e.toString());
				options = new BitSet(bitCount);
			}
			break;
		}
	}

	/**
	 * Use for printing the contents of a byte array.
	 * The message is ignored.
	 * @param message not used
	 * @param bytes a collection of bytes to be hexdumped
	 */
	void outBytes(int optionMessageNumber, byte[] bytes, String message) {
		out(optionMessageNumber, bytes);
	}

	/**
	 * Use for intelligent pre-printout checks.
	 * @ return true if any debug output is allowed
	 */
	public boolean on() {
		return (options.get(OPTS_ALL) || options.get(OPTS_CAT_APPLICATION) || options.get(OPTS_CAT_CONTEXT)
				|| options.get(OPTS_CAT_CREDENTIAL) || options.get(OPTS_CAT_MARSHAL) || options.get(OPTS_CAT_MIC)
				|| options.get(OPTS_CAT_PROVIDER) || options.get(OPTS_CAT_WRAP) || options.get(OPTS_CAT_UNMARSHAL) || options
				.get(OPTS_CAT_QOP));
	}

	/**
	 * Check to see if debugging is enabled for a category.
	 * @param optionMessageNumber debugging code switch to interrogate
	 * @return true if debugging is enabled and supports the current debugging code
	 */
	public boolean on(int optionMessageNumber) {
		return (options.get(optionMessageNumber) || options.get(OPTS_ALL));
	}

	/**
	 * Modifies the local debug mask settings.
	 * Attribute changes here have no effect on the operating environment, instead they have effect
	 * only on this instance of the Debug class.
	 * @param optionMessageNumber the value to be set into this objects options.
	 */
	public void set(int optionMessageNumber) {
		switch (optionMessageNumber) {
		case OPTS_OFF:
			options = new BitSet(bitCount);
			break;
		default:
			options.set(optionMessageNumber);
			break;
		}
	}

	/**
	 * Unsets the local debug options.
	 * Attribute changes here have no effect on the operating environment, instead they have effect
	 * only on this instance of the Debug class.
	 * @param optionMessageNumber the value to be unset from this objects options.
	 */
	public void unset(int optionMessageNumber) {
		switch (optionMessageNumber) {
		case OPTS_OFF:
			//ignore this
			break;
		case OPTS_ALL:
			options = new BitSet(bitCount);
			break;
		default:
			options.clear(optionMessageNumber);
			break;
		}
	}

	/**
	 * Display debug object contents.
	 * Create a formatted display of the operational options of this object.
	 */
	public String toString() {
		String message = this.getClass().getName() + "";
		if (options.get(OPTS_ALL)) {
			message += PropertyResource.getGeneralInstance().getString(encodedStrings[8]) + "";
			return message;
		} else if (!on()) {
			message += PropertyResource.getGeneralInstance().getString(encodedStrings[2]) + "";
			return message;
		} else {
			if (options.get(OPTS_CAT_APPLICATION)) {
				message += encodedStrings[5];
			}
			if (options.get(OPTS_CAT_CONTEXT)) {
				message += encodedStrings[9];
			}
			if (options.get(OPTS_CAT_CREDENTIAL)) {
				message += encodedStrings[0];
			}
			if (options.get(OPTS_CAT_MARSHAL)) {
				message += encodedStrings[3];
			}
			if (options.get(OPTS_CAT_MIC)) {
				message += encodedStrings[6];
			}
			if (options.get(OPTS_CAT_PROVIDER)) {
				message += encodedStrings[7];
			}
			if (options.get(OPTS_CAT_WRAP)) {
				message += encodedStrings[10];
			}

			if (options.get(OPTS_CAT_UNMARSHAL)) {
				message += encodedStrings[1];
			}
			if (options.get(OPTS_CAT_QOP)) {
				message += encodedStrings[4];
			}

			message += "";
			return message;
		}
	}

	/**
	 * Determine debug properties.
	 * Parse the debug setting to determine the options that will drive debugging.
	 */
	private void loadOptions() {
		if (debugProperty == null) {
			options.set(OPTS_CAT_APPLICATION);
			return;
		}
		/*
		 * pull values out of the debug setting
		 */
		String token = null;
		StringTokenizer tokenizer = new StringTokenizer(debugProperty, encodedStrings[33]);
		while (tokenizer.hasMoreTokens()) {
			token = tokenizer.nextToken();
			if (token.equalsIgnoreCase(encodedStrings[23])) {
				options = new BitSet(bitCount);
				/* turns off debugging */
				return;
			} else if (token.equalsIgnoreCase(encodedStrings[30])) {
				options.set(OPTS_ALL);
				/* turns on all debugging */
				return;
			} else if (token.equalsIgnoreCase(encodedStrings[20])
					|| token.equalsIgnoreCase(encodedStrings[5])) {
				options.set(OPTS_CAT_APPLICATION);
				/* turns on message output */
			} else if (token.equalsIgnoreCase(encodedStrings[16])
					|| token.equalsIgnoreCase(encodedStrings[28])) {
				options.set(OPTS_CAT_CONTEXT);
				/* turns on message output for GSSContext */
			} else if (token.equalsIgnoreCase(encodedStrings[36])) {
				options.set(OPTS_CAT_WRAP);
				/* turns on message output */
			} else if (token.equalsIgnoreCase(encodedStrings[26])) {
				options.set(OPTS_CAT_MIC);
				/* turns on message output */
			} else if (token.equalsIgnoreCase(encodedStrings[22])
					|| token.equalsIgnoreCase(encodedStrings[35])) {
				options.set(OPTS_CAT_MARSHAL);
				/* turns on message output */
			} else if (token.equalsIgnoreCase(encodedStrings[19])
					|| token.equalsIgnoreCase(encodedStrings[32])) {
				options.set(OPTS_CAT_UNMARSHAL);
				/* turns on message output */
			} else if (token.equalsIgnoreCase(encodedStrings[27])
					|| token.equalsIgnoreCase(encodedStrings[18])
					|| token.equalsIgnoreCase(encodedStrings[25])
					|| token.equalsIgnoreCase(encodedStrings[15])) {
				options.set(OPTS_CAT_PROVIDER);
				/* turns on message output */
			} else if (token.equalsIgnoreCase(encodedStrings[34])
					|| token.equalsIgnoreCase(encodedStrings[24])
					|| token.equalsIgnoreCase(encodedStrings[31])
					|| token.equalsIgnoreCase(encodedStrings[21])) {
				options.set(OPTS_CAT_CREDENTIAL);
				/* turns on message output for GSSCredential */
			} else if (token.equalsIgnoreCase(encodedStrings[17])) {
				options.set(OPTS_CAT_QOP);
				/* turns on message output */
			} else if (token.equalsIgnoreCase(encodedStrings[29])) {
				//display usage and stop
				/* Print usage text to stdout */
				System.out.println(usageText);
				System.out.flush();
				//stop java app
				System.exit(1);
			}
		}

		if (options.isEmpty()) {
			options.set(OPTS_CAT_APPLICATION);
		}
	}

	/**
	 * String support methods.
	 * First step of the in-memory decode of strings hard-coded in source:
	 * single-character strings get their character decoded here.
	 */
	private static char[] decodeChars(String dblBytes) {
		char[] tmpChars = dblBytes.toCharArray();
		if (tmpChars.length == 1) {
			tmpChars[0] ^= 0x0b;
		}
		return tmpChars;
	}

	/**
	 * Second step of the in-memory decode of strings.
	 */
	private static String decodeString(char[] tmpChars) {
		for (int charPtr = 0; charPtr < tmpChars.length; charPtr++) {
			switch (charPtr % 5) {
			case 0:
				tmpChars[charPtr] ^= 0x2c;
				break;
			case 1:
				tmpChars[charPtr] ^= 0x19;
				break;
			case 2:
				tmpChars[charPtr] ^= 0x6b;
				break;
			case 3:
				tmpChars[charPtr] ^= 0x57;
				break;
			default:
				tmpChars[charPtr] ^= 0x0b;
				break;
			}
		}
		return new String(tmpChars).intern();

	}

}
