package pivot;

import app.sheet.CellRange2;
import app.sheet.RecordReader;

import sheet.core.SheetException;

import java.io.IOException;

import org.w3c.dom.Element;

/**
 * Reads the reference rule of a pivot format from binary records
 */
public class BinaryReferenceReader {

	private RecordReader recordReader;

	BinaryReferenceReader(RecordReader recordReader){
		this.recordReader = recordReader;
	}

	private void setDefaultReferenceValues (PivotFieldSettings settings){
		settings.setType(1);
		settings.setIsDataOnly(true);
		settings.setIsLabelOnly(false);
		settings.setIsRowGrandTotal(false);
		settings.setIsColumnGrandTotal(false);
		settings.setIsCacheIndex(false);
		settings.setIsOutline(true);
		settings.setCollapsedLevelsAreSubtotals(false);
		settings.setAxis(0);
	}

	private void readReferenceHeader(
			PivotFieldSettings settings)
	throws SheetException, IOException {
		setDefaultReferenceValues (settings);
		int field = recordReader.getInt();
		int flags = recordReader.getInt();
		byte type = (byte) (flags & 255);
		boolean dataOnly = (flags & 256) != 0;
		boolean labelOnly = (flags & 512) != 0;
		boolean grandRow = (flags & 1024) != 0;
		boolean grandCol = (flags & 2048) != 0;
		boolean cacheIndex = (flags & 4096) != 0;
		boolean outline = (flags & 8192) != 0;
		boolean hasOffset = (flags & 16384) != 0;
		boolean collapsedLevelsAreSubtotals = (flags & 32768) != 0;
		byte axis = (byte) ((flags & 983040) >> 16);
		byte fieldPosition = (byte) ((flags & 267386880) >> 20);
		if (hasOffset) {
			int row1 = this.recordReader.getInt();
			int row2 = this.recordReader.getInt();
			int col1 = this.recordReader.getInt();
			int col2 = this.recordReader.getInt();
			settings.setOffset(new CellRange2(row1, col1, row2, col2));
		}
		settings.setField(field);
		settings.setType(type);
		settings.setIsDataOnly(dataOnly);
		settings.setIsLabelOnly(labelOnly);
		settings.setIsRowGrandTotal(grandRow);
		settings.setIsColumnGrandTotal(grandCol);
		settings.setIsCacheIndex(cacheIndex);
		settings.setIsOutline(outline);
		settings.setCollapsedLevelsAreSubtotals(collapsedLevelsAreSubtotals);
		settings.setAxis(axis);
		settings.setFieldPosition(fieldPosition);
	}

	protected PivotFieldSettings readBinaryReferences(
			PivotFieldSettings settings,
			Element elem)
	throws SheetException, IOException {
		this.readReferenceHeader(settings);
		int count = 0;
		PivotFieldReference reference = null;
		while (true) {
			this.recordReader.readRecord();
			int recordId = recordReader.getRecordID();
			if (recordId == -1)
				break;
			switch (recordId) {
				case 248: {
					// end of the reference rule
					return settings;
				}
				case 249: {
					count = this.recordReader.getInt();
					break;
				}
				case 250: {
					if (count != settings.getReferenceCount())
						throw new AssertionError();
					break;
				}
				case 251: {
					int field = this.recordReader.getInt();
					int itemCount = this.recordReader.getInt();
					short flags = this.recordReader.getShort();
					byte moreFlags = this.recordReader.getByte();
					boolean isRegular = (flags & 1) != 0;
					boolean g404 = (flags & '\u0002') != 0;
					boolean isDim1KeepLabelsFirstVisibleItemIdx = (flags & '\u0004') != 0;
					boolean isDim2KeepLabelsFirstVisibleItemIdx = (flags & '\u0008') != 0;
					boolean keepSubtotalsForReference = (flags & '\u0010') != 0;
					boolean isBlankRecordDeletable = (flags & ' ') != 0;
					boolean useClientMemoryOptimization = (flags & '@') != 0;
					boolean isCacheData = (flags & '\u0080') != 0;
					boolean keepSubtotalsForMember = (flags & '\u0100') != 0;
					boolean g405 = (flags & 512) != 0;
					boolean g406Dim1keepNonTotalsForRows = (flags & 1024) != 0;
					boolean g406Dim2keepNonTotalsForRows = (flags & 2048) != 0;
					boolean selected = (moreFlags & 1) != 0;
					boolean includeExtremeDesktopValues = (moreFlags & 2) != 0;
					boolean isIgnoreNonDesktopValues = (moreFlags & 4) != 0;
					reference = settings.addReference(field, selected);
					reference.setItemIndexCount(itemCount);
					break;
				}
				case 252:
				case 383: {
					break;
				}
				case 382: {
					reference.setCacheIndex(this.recordReader.getInt());
					break;
				}
				default: {
					this.recordReader.dumpRecord(recordId);
					break;
				}
			}
		}
		return settings;
	}

}
