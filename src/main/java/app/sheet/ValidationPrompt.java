/*
 * Holds the prompt-box settings of one validation entry and moves them to and from a binary
 * record. The record is a short of option bits, followed by the horizontal position, the vertical
 * position, the write index and the dv number as ints. Writing and parsing use the same field
 * order, so an object that has been parsed writes back the same layout.
 */
package app.sheet;

import java.io.IOException;

import sheet.core.FileException;

/**
 * <p>Title: ValidationPrompt</p>
 * <p>Description: reads and writes record 434 (0x01b2) with the validation prompt box settings.</p>
 */
public class ValidationPrompt {
    /**
     * option bit 0x1
     */
    private boolean promptBoxVisible;
    /**
     * option bit 0x4
     */
    private boolean extraFlag;
    /**
     * option bit 0x2
     */
    private boolean promptBoxEnabled;
    private int promptBoxHPos;
    private int promptBoxVPos;

    /**
     * Stays -1 unless ParseStructure reads another value; no setter changes it.
     */
    private int writeIndex = -1;
    private int dvNumber;
    private short options;

    public void InfillInternalData(RecordWriter writer)
            throws Exception {
        writer.start(434);

        // The flags are ORed into the stored options, so bits that came from setOptions or from
        // parsing are kept, and this step can only set bits.
        if (promptBoxVisible) {
            options |= 0x1;
        }
        if (promptBoxEnabled) {
            options |= 0x2;
        }
        if (extraFlag) {
            options |= 0x4;
        }
        writer.putShort(options);
        writer.putInt(promptBoxHPos);
        writer.putInt(promptBoxVPos);
        writer.putInt(writeIndex);
        writer.putInt(dvNumber);

        writer.write();
    }

    public void ParseStructure(BiffWorkbookReader reader)
            throws IOException, FileException {
        options = reader.getShort();
        // Each flag is one bit of the short: options 0x5 gives visible and the 0x4 flag set, with
        // enabled clear.
        promptBoxVisible = (options & 0x1) != 0;
        promptBoxEnabled = (options & 0x2) != 0;
        extraFlag = (options & 0x4) != 0;

        promptBoxHPos = reader.getInt();
        promptBoxVPos = reader.getInt();
        writeIndex = reader.getInt();
        dvNumber = reader.getInt();
    }

    public void setPromtBoxVisible(boolean visible) {
        promptBoxVisible = visible;
    }

    public void setPromtBoxHPos(int hPos) {
        promptBoxHPos = hPos;
    }

    public void setPromtBoxVPos(int vPos) {
        promptBoxVPos = vPos;
    }

    /**
     * @param dvNumber The dvNumber to set.
     */
    public void setDVNumber(int dvNumber) {
        this.dvNumber = dvNumber;
    }

    /**
     * @param options The options to set.
     */
    public void setOptions(short options) {
        this.options = options;
    }
}
