/*
 * Parses an argument array in getopt style: each getopt call returns the next option letter,
 * optEOF when arguments run out, or optERR. A letter followed by ':' in the option string takes
 * the next array element, which optArgGet returns after that call. Position is kept across calls
 * in index and internal_index, so one instance parses its array once, in order.
 */
package com.fenlavan.shell.server;

public class GetOpt {

	public GetOpt (String[] args, String option) {
		this.args = args;
		optionArray = option.toCharArray();
		// A leading '!' makes any non-option argument an immediate optERR instead of being
		// skipped.
		if (optionArray[0] == '!')
			quickFail = true;
	}

	public synchronized int getopt() {
		int r = optEOF;
		hasExtra = false;
	
		if (index >= args.length)
			return r;
	
		char[] curOpt = args[index].toCharArray();
		char typedArg;
		int optionType = -1;
	
		if (internal_index == 0) {
			while (!(index==args.length || (curOpt[0] == '-' &&
				curOpt.length > 1))) {
				index++;
				if (quickFail)
					return optERR;
				if (index == args.length)
					return optEOF;
				curOpt = args[index].toCharArray();
			}

			if (index == args.length)
				return optEOF;
	
			typedArg = curOpt[1];
		
			// Grouped flags such as "-ab" return 'a' now with internal_index 1, then 'b' next
			// call, which resets internal_index and advances index.
			if (curOpt.length > 2) {
				internal_index = 1;
			}
			else {
				index++;
			}
		} else {
			// internal index not 0
			if (internal_index + 1 >= curOpt.length) {
				return optERR;
			}
	
			typedArg = curOpt[internal_index + 1];
			if (internal_index == curOpt.length - 2) {
				internal_index = 0;
				index++;
			} else
				internal_index++;
		}
	
		if (typedArg == ':') {
			return optERR;
		} else {
			for (int i = 0; i < optionArray.length; i++)
				if (optionArray[i] == typedArg) {
					if (i + 1 < optionArray.length && 
						optionArray[i + 1] == ':') {
						optionType = 1;
					} else {
						optionType = 0;
					}
					i = optionArray.length;
				}
		}
	
		if (optionType == -1)
			return optERR;
	
		r = typedArg;
		// For "-o file", index already points at "file"; skipping it lets optArgGet return
		// args[index - 1].
		if (optionType == 1) {
			index++;
			hasExtra = true;
			if (!(internal_index == 0 && (index-1 < args.length))) 
				r = optERR;
		}
	
		return r;
	}

	public String optArgGet() {
		if (hasExtra && index - 1 < args.length)
			return args[index - 1];
		return null;
	}

	public static final int optEOF = -1;
	public static final int optERR = -2;

	private String[] args = null;
	private int index = 0;
	private int internal_index = 0;
	private char[] optionArray = null;
	private boolean hasExtra = false;
	private boolean quickFail = false;


}
