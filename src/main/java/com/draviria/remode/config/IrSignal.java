/*
 * Holds one IR pattern: carrier frequency, period, period tolerance, repeat count and a frame of
 * timing values. It is filled either through setters or from an HtcIrData learning result.
 * toString lists the values one per line, with the frame entries on a single line.
 */
package com.draviria.remode.config;

import com.htc.htcircontrol.HtcIrData;

import java.util.Arrays;

public class IrSignal {
	private String name = "";
	private int frequency;
	private int period;
	private int periodTolerance;
	private int repeatCount;
	private int[] frame;

	public IrSignal() {
	}

	/**
	 * Copies every value from the learning result, then adjusts the frame length below.
	 */
	public IrSignal(HtcIrData protocolData) {
		this.frequency = protocolData.getFrequency();
		this.period = protocolData.getPeriod();
		this.periodTolerance = protocolData.getPeriodTolerance();
		this.repeatCount = protocolData.getRepeatCount();
		this.frame = protocolData.getFrame();
		// pad the frame to an even number of entries
		if (this.frame.length % 2 != 0) {
			// Example: a frame of 5 entries becomes 6, with the new last entry set to 0.
			this.frame = Arrays.copyOf(this.frame, this.frame.length + 1);
			this.frame[this.frame.length - 1] = 0;
		}
	}

	public int getRepeatCount() {
		return this.repeatCount;
	}

	public void setRepeatCount(int repeatCount) {
		this.repeatCount = repeatCount;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setFrame(int[] frame) {
		this.frame = frame;
	}

	public int getFrequency() {
		return this.frequency;
	}

	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	public void setPeriod(int period) {
		this.period = period;
	}

	public int[] getFrame() {
		return this.frame;
	}

	public void setPeriodTolerance(int periodTolerance) {
		this.periodTolerance = periodTolerance;
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("Frequency: " + this.frequency);
		buffer.append("\r\n");
		buffer.append("Period: " + this.period);
		buffer.append("\r\n");
		buffer.append("Period Tolerance: " + this.periodTolerance);
		buffer.append("\r\n");
		buffer.append("Repeat Count: " + this.repeatCount);
		buffer.append("\r\n");
		buffer.append("Frame in microsec: ");
		buffer.append("\r\n");
		// The no-arg constructor leaves frame null, so setFrame must be called before toString.
		int length = this.frame.length;
		for (int i = 0; i < length; i++) {
			int signal = this.frame[i];
			buffer.append(signal + "  ");
		}
		return buffer.toString();
	}
}
