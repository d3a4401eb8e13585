/*
 * Packs a set of slice numbers into a compact byte message and unpacks it again, optionally with
 * round-trip time and loss figures in a ResendStatInfo. Each encoder sorts the slices and measures
 * two sizes: an explicit list of two bytes per slice, and a bitmap of one bit per value from min
 * to max. It then writes whichever is not larger. A numeric mode in the first two bytes tells the
 * decoders which layout to expect. The mode also says whether the header is 8 bytes or 12 bytes,
 * where the extra four carry rtt and lost percent. Both public decoders hand modes 0 and 1 to the
 * older private reader.
 */
package com.stream.brt.engine;

import com.stream.brt.engine.model.ResendStatInfo;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Encodes resend slice sets. Header: mode, min, max and count as two-byte values;
 * modes 4/5 additionally carry rtt and lost percent. Even modes list every slice,
 * odd modes use a bitmap relative to min.
 */
public class ResendUtils {

	/**
	 * Older encoder producing modes 0 and 1. It splits every header value and slice into its low
	 * three bits and the value shifted right by three, which bytes2ResendSetV0 reassembles as
	 * (high << 3) | low.
	 */
	@Deprecated 
	private static byte[] resendSet2BytesV0(Set<Integer> set) {
		List<Integer> resend = new ArrayList<>(set);
		Collections.sort(resend);

		final int cnt = resend.size();
		final int mode0Size = cnt << 1;
		final int min = resend.get(0);
		final int max = resend.get(cnt - 1);
		final int span = max - min + 1;
		
		// Bitmap byte count is span divided by 8, rounded up. A span of 11 needs 2 bytes.
		int mode1Size = (span >>> 3) + ((span & 0x07) == 0 ? 0 : 1);
		final int mode = mode0Size <= mode1Size ? 0 : 1;

		byte[] byteBuf;
		if (mode == 0) {
			byteBuf = new byte[mode0Size + 8];

			for (int i = 0; i < cnt; i++) {
				int slice = resend.get(i);

				// Entry i lands at byte 8 + 2*i, just after the eight header bytes.
				int idx = (i + 4) << 1;
				byteBuf[idx] = (byte) (slice & 0x07);
				byteBuf[idx + 1] = (byte) (slice >>> 3);	
			}
		} else {
			byteBuf = new byte[mode1Size + 8];
			Arrays.fill(byteBuf, (byte) 0x00);

			for (int slice : resend) {
				final int end = slice - min;
				final int idx = (end >>> 3) + 8;
				final int mov = end & 0x07;

				byteBuf[idx] |= (1 << mov);
			}
		}

		byteBuf[0] = (byte) (mode & 0x07);
		byteBuf[1] = (byte) (mode >>> 3);
		byteBuf[2] = (byte) (min & 0x07);
		byteBuf[3] = (byte) (min >>> 3);
		byteBuf[4] = (byte) (max & 0x07);
		byteBuf[5] = (byte) (max >>> 3);
		byteBuf[6] = (byte) (cnt & 0x07);
		byteBuf[7] = (byte) (cnt >>> 3);
		
		return byteBuf;
	}
	
	/**
	 * Reads the mode 0/1 layout written by resendSet2BytesV0. Both public decoders still route
	 * those modes here.
	 */
	@Deprecated 
	private static int[] bytes2ResendSetV0(byte[] byteBuf) throws Exception {
		if (byteBuf == null || byteBuf.length < 8) {
			throw new InvalidParameterException("invalid resend data");
		}

		int mode = ((byteBuf[1] & 0xFF) << 3) | byteBuf[0];
		int cnt = ((byteBuf[7] & 0xFF) << 3) | byteBuf[6];

		if (cnt > 65535 || cnt <= 0) {
			throw new IndexOutOfBoundsException("invalid size:" + cnt);
		}

		int[] resendArray = new int[cnt];
		
		if (mode == 0) {
			int idx = 8;
			int resendIndex = 0;
			
			if ((cnt << 1) != byteBuf.length - 8) {
				throw new InvalidParameterException("invalid resend data");
			}
			while (idx < byteBuf.length) {
				int slice = ((byteBuf[idx + 1] & 0xFF) << 3) | byteBuf[idx];
				resendArray[resendIndex++] = slice;
				idx += 2;
			}
		} else {
			final int min = ((byteBuf[3] & 0xFF) << 3) | byteBuf[2];

			int idx = 8;
			int loss = 0;
			int resendIndex = 0;
			while (idx < byteBuf.length) {
				if (loss >= cnt) {
					break;
				}
				int pos = resendIndex;
				byte check = byteBuf[idx];
				// Rejects a bitmap byte holding more set bits than slots remain, so resendArray
				// can never be written past cnt.
				if (Integer.bitCount(check & 0xFF) > cnt - loss) {
					throw new InvalidParameterException("invalid resend data");
				}
				int rel = (pos << 3);
				
				if ((check & 0x01) == 0x01) {
					resendArray[loss++] = min + rel;
				}
				if ((check & 0x02) == 0x02) {
					resendArray[loss++] = min + (rel | 0x01);
				}
				if ((check & 0x04) == 0x04) {
					resendArray[loss++] = min + (rel | 0x02);
				}
				if ((check & 0x08) == 0x08) {
					resendArray[loss++] = min + (rel | 0x03);
				}
				if ((check & 0x10) == 0x10) {
					resendArray[loss++] = min + (rel | 0x04);
				}
				if ((check & 0x20) == 0x20) {
					resendArray[loss++] = min + (rel | 0x05);
				}
				if ((check & 0x40) == 0x40) {
					resendArray[loss++] = min + (rel | 0x06);
				}
				if ((check & 0x80) == 0x80) {
					resendArray[loss++] = min + (rel | 0x07);
				}
				idx += 1;
				resendIndex += 1;
			}
		}
		return resendArray;
	}


	
	/**
	 * The set must be non-empty, since get(0) on an empty list throws IndexOutOfBoundsException.
	 * Slices, min, max and count each keep only their low 16 bits, because two bytes are written
	 * for each.
	 */
	public static byte[] resendSet2Bytes(Set<Integer> set) {

		List<Integer> resend = new ArrayList<Integer>(set);
		Collections.sort(resend);

		final int cnt = resend.size();
		final int mode0Size = cnt << 1;
		final int min = resend.get(0);
		final int max = resend.get(cnt - 1);
		final int span = max - min + 1;
		int mode1Size = (span >>> 3) + ((span & 0x07) == 0 ? 0 : 1);
		// A tie goes to the list mode. For {100,101,103,110}, the list needs 8 bytes and the
		// bitmap needs 2, so mode 3 is chosen. For {5,500}, the list needs 4 bytes and the bitmap
		// needs 62, so mode 2 is chosen.
		final int mode = mode0Size <= mode1Size ? 2 : 3;

		byte[] byteBuf;
		if (mode == 2) {
			byteBuf = new byte[mode0Size + 8];

			for (int i = 0; i < cnt; i++) {
				int slice = resend.get(i);

				int idx = (i + 4) << 1;
				// Little-endian: low byte first, then the next eight bits.
				byteBuf[idx] = (byte) (slice & 0xFF);
				byteBuf[idx + 1] = (byte) (slice >>> 8);
			}
		} else {
			byteBuf = new byte[mode1Size + 8];
			Arrays.fill(byteBuf, (byte) 0x00);

			for (int slice : resend) {
				final int end = slice - min;
				final int idx = (end >>> 3) + 8;

				final int mov = end & 0x07;

				// A bit's position is its offset from min. With min 100, slice 110 has offset 10,
				// so it sets bit 2 of byte 9.
				byteBuf[idx] |= (1 << mov);
			}

		}
		// Header layout is mode, min, max, count, each as two little-endian bytes.
		byteBuf[0] = (byte) (mode & 0xFF);
		byteBuf[1] = (byte) (mode >>> 8);
		byteBuf[2] = (byte) (min & 0xFF);
		byteBuf[3] = (byte) (min >>> 8);
		byteBuf[4] = (byte) (max & 0xFF);
		byteBuf[5] = (byte) (max >>> 8);
		byteBuf[6] = (byte) (cnt & 0xFF);
		byteBuf[7] = (byte) (cnt >>> 8);

		return byteBuf;

	}

	/**
	 * Returns slices in ascending order. Modes 0 and 1 are delegated, mode 2 is read as a list,
	 * and every other mode is read as a bitmap starting at byte 8.
	 */
	public static int[] bytes2ResendSet(byte[] byteBuf) throws Exception {
		if (byteBuf == null || byteBuf.length < 8) {
			throw new InvalidParameterException("invalid resend data");
		}

		int mode = ((byteBuf[1] & 0xFF) << 8) | (byteBuf[0] & 0xFF);

		if (mode == 0 || mode == 1) {
			return bytes2ResendSetV0(byteBuf);
		}

		int cnt = ((byteBuf[7] & 0xFF) << 8) | (byteBuf[6] & 0xFF);

		if (cnt > 65535 || cnt <= 0) {
			throw new IndexOutOfBoundsException("invalid size:" + cnt);
		}

		int[] resendArray = new int[cnt];

		if (mode == 2) {
			int idx = 8;
			int resendIndex = 0;

			// The list body must be exactly two bytes per slice. Otherwise the loop below would
			// read a pair past the end or leave slots unfilled.
			if ((cnt << 1) != byteBuf.length - 8) {
				throw new InvalidParameterException("invalid resend data");
			}
			while (idx < byteBuf.length) {
				int slice = ((byteBuf[idx + 1] & 0xFF) << 8) | (byteBuf[idx] & 0xFF);
				resendArray[resendIndex++] = slice;
				idx += 2;
			}

		} else {
			final int min = ((byteBuf[3] & 0xFF) << 8) | (byteBuf[2] & 0xFF);
			final int max = ((byteBuf[5] & 0xFF) << 8) | (byteBuf[4] & 0xFF);

			int idx = 8;
			int resendIndex = 0;
			int resentSize = 0;
			// Bytes and bits are walked in ascending order, so the result comes out sorted. The
			// loop stops as soon as cnt values have been collected.
			while (idx < byteBuf.length) {
				if (resendIndex >= cnt) {
					break;
				}
				int pos = resentSize;
				byte check = byteBuf[idx];
				if (Integer.bitCount(check & 0xFF) > cnt - resendIndex) {
					throw new InvalidParameterException("invalid resend data");
				}
				// pos counts bitmap bytes, so rel is the offset of bit 0 of this byte from min. At
				// pos 1, bit 2 gives min + 10.
				int rel = (pos << 3);
				if ((check & 0x01) == 0x01) {
					resendArray[resendIndex++] = min + rel;
				}
				if ((check & 0x02) == 0x02) {
					resendArray[resendIndex++] = min + (rel | 0x01);
				}
				if ((check & 0x04) == 0x04) {
					resendArray[resendIndex++] = min + (rel | 0x02);
				}
				if ((check & 0x08) == 0x08) {
					resendArray[resendIndex++] = min + (rel | 0x03);
				}
				if ((check & 0x10) == 0x10) {
					resendArray[resendIndex++] = min + (rel | 0x04);
				}
				if ((check & 0x20) == 0x20) {
					resendArray[resendIndex++] = min + (rel | 0x05);
				}
				if ((check & 0x40) == 0x40) {
					resendArray[resendIndex++] = min + (rel | 0x06);
				}
				if ((check & 0x80) == 0x80) {
					resendArray[resendIndex++] = min + (rel | 0x07);
				}
				idx += 1;
				resentSize += 1;
			}
			// If the bitmap held fewer than cnt bits, the last slot stays 0 and this check rejects
			// the data, unless max itself is 0.
			if (resendArray[resendArray.length - 1] != max) {
				throw new InvalidParameterException("invalid resend data");
			}

		}

		return resendArray;
	}

	/**
	 * Same size choice as resendSet2Bytes, but it writes modes 4/5 with a 12-byte header. The
	 * resend set must be non-empty.
	 */
	public static byte[] resendStatInfo2Bytes(ResendStatInfo statInfo) {
		List<Integer> resend = new ArrayList<Integer>(statInfo.getResendSet());
		Collections.sort(resend);

		final int cnt = resend.size();
		final int mode0Size = cnt << 1;
		final int min = resend.get(0);
		final int max = resend.get(cnt - 1);
		final int span = max - min + 1;
		int mode1Size = (span >>> 3) + ((span & 0x07) == 0 ? 0 : 1);
		final int mode = mode0Size <= mode1Size ? 4 : 5;

		byte[] byteBuf;
		if (mode == 4) {
			byteBuf = new byte[mode0Size + 12];

			for (int i = 0; i < cnt; i++) {
				int slice = resend.get(i);

				// slices start after the 12-byte header
				int idx = (i + 6) << 1;
				byteBuf[idx] = (byte) (slice & 0xFF);
				byteBuf[idx + 1] = (byte) (slice >>> 8);
			}
		} else {
			byteBuf = new byte[mode1Size + 12];
			Arrays.fill(byteBuf, (byte) 0x00);

			for (int slice : resend) {
				final int end = slice - min;
				final int idx = (end >>> 3) + 12;

				final int mov = end & 0x07;

				byteBuf[idx] |= (1 << mov);
			}

		}
		byteBuf[0] = (byte) (mode & 0xFF);
		byteBuf[1] = (byte) (mode >>> 8);
		byteBuf[2] = (byte) (min & 0xFF);
		byteBuf[3] = (byte) (min >>> 8);
		byteBuf[4] = (byte) (max & 0xFF);
		byteBuf[5] = (byte) (max >>> 8);
		byteBuf[6] = (byte) (cnt & 0xFF);
		byteBuf[7] = (byte) (cnt >>> 8);

		// Bytes 8 to 11 hold rtt and lost percent, each as the low 16 bits, little-endian.
		byteBuf[8] = (byte) (statInfo.getRtt() & 0xFF);
		byteBuf[9] = (byte) (statInfo.getRtt() >>>8 );
		byteBuf[10] = (byte) (statInfo.getLostPercent() & 0xFF);
		byteBuf[11] = (byte) (statInfo.getLostPercent() >>> 8);
		return byteBuf;

	}
	
	
	
	/**
	 * Accepts every mode from 0 to 5 and rejects anything else. Only the bitmap branch fills the
	 * resend set as well as the array. Modes 0, 1, 2 and 4 set just the array, and only modes 4
	 * and 5 set rtt and lost percent.
	 */
	public static ResendStatInfo bytes2resendStatInfo(byte[] byteBuf) throws Exception {
		if (byteBuf == null || byteBuf.length < 8) {
			throw new InvalidParameterException("invalid resend data");
		}

		int mode = ((byteBuf[1] & 0xFF) << 8) | (byteBuf[0] & 0xFF);

		// V0 data carries no statistics, so only the array is set.
		if (mode == 0 || mode == 1) {
			int[] ret = bytes2ResendSetV0(byteBuf);
			ResendStatInfo retInfo = new ResendStatInfo();
			retInfo.setResendArray(ret);
			return retInfo; 
		}

		int cnt = ((byteBuf[7] & 0xFF) << 8) | (byteBuf[6] & 0xFF);

		if (cnt > 65535 || cnt <= 0) {
			throw new IndexOutOfBoundsException("invalid size:" + cnt);
		}

		int[] resendArray = new int[cnt];

		if (mode == 2 || mode == 4) {
			int idx = (mode == 2 ? 8 : 12 );
			int resendIndex = 0;

			// For mode 4 with a buffer shorter than 12 bytes, length minus 12 is negative, and >>>
			// 1 turns it into a huge positive number. The comparison then fails instead of the
			// loop starting beyond the end.
			if (cnt != ((byteBuf.length - idx) >>> 1)) {
				throw new InvalidParameterException("invalid resend data");
			}
			while (idx < byteBuf.length) {
				int slice = ((byteBuf[idx + 1] & 0xFF) << 8) | (byteBuf[idx] & 0xFF);
				resendArray[resendIndex++] = slice;
				idx += 2;
			}
			ResendStatInfo retInfo = new ResendStatInfo();
			retInfo.setResendArray(resendArray);
			if(mode == 4) {
				int rtt = ((byteBuf[9] & 0xFF) << 8) | (byteBuf[8] & 0xFF);
				int lostPercent =((byteBuf[11] & 0xFF) << 8) | (byteBuf[10] & 0xFF);
				retInfo.setRtt(rtt);
				retInfo.setLostPercent(lostPercent);
			}
			
			return retInfo;

		} else if(mode == 3 || mode ==5){
			// The bitmap starts after whichever header the mode implies: 8 bytes for mode 3, 12
			// bytes for mode 5.
			int idx = (mode == 3 ? 8 : 12 );
			final int min = ((byteBuf[3] & 0xFF) << 8) | (byteBuf[2] & 0xFF);
			final int max = ((byteBuf[5] & 0xFF) << 8) | (byteBuf[4] & 0xFF);

			int resendIndex = 0;
			int resentSize = 0;
			while (idx < byteBuf.length) {
				if (resendIndex >= cnt) {
					break;
				}
				int pos = resentSize;
				byte check = byteBuf[idx];
				if (Integer.bitCount(check & 0xFF) > cnt - resendIndex) {
					throw new InvalidParameterException("invalid resend data");
				}
				int rel = (pos << 3);
				if ((check & 0x01) == 0x01) {
					resendArray[resendIndex++] = min + rel;
				}
				if ((check & 0x02) == 0x02) {
					resendArray[resendIndex++] = min + (rel | 0x01);
				}
				if ((check & 0x04) == 0x04) {
					resendArray[resendIndex++] = min + (rel | 0x02);
				}
				if ((check & 0x08) == 0x08) {
					resendArray[resendIndex++] = min + (rel | 0x03);
				}
				if ((check & 0x10) == 0x10) {
					resendArray[resendIndex++] = min + (rel | 0x04);
				}
				if ((check & 0x20) == 0x20) {
					resendArray[resendIndex++] = min + (rel | 0x05);
				}
				if ((check & 0x40) == 0x40) {
					resendArray[resendIndex++] = min + (rel | 0x06);
				}
				if ((check & 0x80) == 0x80) {
					resendArray[resendIndex++] = min + (rel | 0x07);
				}
				idx += 1;
				resentSize += 1;
			}
			if (resendArray[resendArray.length - 1] != max) {
				throw new InvalidParameterException("invalid resend data");
			}
			ResendStatInfo retInfo = new ResendStatInfo();
			retInfo.setResendArray(resendArray);
			// The set is rebuilt from the decoded array. Values are distinct because each comes
			// from a different bit.
			retInfo.setResendSet(toSet(resendArray));
			
			if(mode == 5) {
				int rtt = ((byteBuf[9] & 0xFF) << 8) | (byteBuf[8] & 0xFF);
				int lostPercent =((byteBuf[11] & 0xFF) << 8) | (byteBuf[10] & 0xFF);
				retInfo.setRtt(rtt);
				retInfo.setLostPercent(lostPercent);
			}
			
			return retInfo;
		}else {
			// Unknown modes are refused rather than guessed at.
			throw new InvalidParameterException("invalid resend data");
		}
	}
	/**
	 * Copies the array into a HashSet, where any duplicate values collapse to one entry.
	 */
	private static Set<Integer> toSet(int[] array){
		Set<Integer> set = new HashSet<>();
		for(int a : array) {
			set.add(a);
		}
		return set;
	}
}
