/*
 * Records cell border edges on a grid and paints them through a DeviceContext. allocBorders sizes
 * four byte grids indexed [row][column]: the X grids hold style and color index of the vertical
 * edge on grid line x within row y, the Y grids hold the horizontal edge on grid line y across
 * column x, and m_borderPosX and m_borderPosY give each grid line's pixel position. set, setX and
 * setY merge cell borders so the higher-ranked style keeps a shared edge, while initX and initY
 * write spans and positions directly. paint then walks columns and rows, groups matching
 * neighbouring edges into runs, and hands each run with its junction neighbours to
 * drawVerticalBorder or drawHorizontalBorder, which trim or extend the run's ends before filling
 * pixels.
 */
package app.richtext;

import data.streams.NumericUtils;

public class BorderPainter {
	/**
	 * Set at the start of each paint call and read by getBorderOrder, so the draw helpers depend
	 * on paint having stored it first.
	 */
	private ExcelPalette palette;
	public byte[][] m_borderStylesX;
	public byte[][] m_borderColorsX;
	public byte[][] m_borderStylesY;
	public byte[][] m_borderColorsY;
	/**
	 * Pixel position of each vertical grid line; paint reads indexes left through right.
	 */
	public int[] m_borderPosX;
	/**
	 * Pixel position of each horizontal grid line; paint reads indexes top through bottom.
	 */
	public int[] m_borderPosY;
	/**
	 * Copied from the DeviceContext in paint; used as the unit for line widths and for every end
	 * offset.
	 */
	private int pixelsPerHalfPointY;
	private int pixelsPerHalfPointX;

	/**
	 * Grows the grids to at least h rows and w columns and never shrinks them. Row arrays are
	 * carried over when rows are added, but a row shorter than w gets four fresh zeroed arrays and
	 * loses its edges; m_borderPosY and m_borderPosX become new zeroed arrays whenever they grow.
	 * Whether a row is replaced is decided from its Y style array alone.
	 */
	public void allocBorders(int w, int h) {
		int oldH = m_borderPosY == null ? 0 : m_borderPosY.length;
		if(oldH < h && oldH < h) {
			byte[][] newcolorsX = new byte[h][];
			byte[][] newstylesX = new byte[h][];
			byte[][] newcolorsY = new byte[h][];
			byte[][] newstylesY = new byte[h][];
			int[] newposY = new int[h];
			if(oldH > 0) {
				System.arraycopy(m_borderColorsX, 0, newcolorsX, 0, oldH);
				System.arraycopy(m_borderStylesX, 0, newstylesX, 0, oldH);
				System.arraycopy(m_borderColorsY, 0, newcolorsY, 0, oldH);
				System.arraycopy(m_borderStylesY, 0, newstylesY, 0, oldH);
			}

			this.m_borderColorsX = newcolorsX;
			this.m_borderStylesX = newstylesX;
			this.m_borderColorsY = newcolorsY;
			this.m_borderStylesY = newstylesY;
			this.m_borderPosY = newposY;
		}
		if(this.m_borderPosX == null || this.m_borderPosX.length < w) {
			this.m_borderPosX = new int[w];
		}

		// Only the first h rows are checked; rows left over from an earlier, larger call stay as
		// they were.
		for(int i = 0; i < h; ++i) {
			if(this.m_borderStylesY[i] == null || this.m_borderStylesY[i].length < w) {
				this.m_borderColorsX[i]=new byte[w];
				this.m_borderStylesX[i]=new byte[w];
				this.m_borderColorsY[i]=new byte[w];
				this.m_borderStylesY[i]=new byte[w];

			}
		}

	}

	/**
	 * Writes all four sides of the cell at (posX, posY): left and right go to vertical lines posX
	 * and posX+1, top and bottom to horizontal lines posY and posY+1, so the X grids need column
	 * posX+1 and the Y grids row posY+1. Edges shared with neighbouring cells are settled by the
	 * rank test in setX and setY.
	 */
	public void set(int posX, int posY, BorderStyle style) {
		setX(posX, posY, style.m_nLeftStyle, style.m_nLeftColor);
		setY(posX, posY, style.m_nTopStyle, style.m_nTopColor);
		setX(posX + 1, posY, style.m_nRightStyle, style.m_nRightColor);
		setY(posX, posY + 1, style.m_nBottomStyle, style.m_nBottomColor);
	}

	/**
	 * Replaces the stored edge only when the new style's rank is strictly higher, so on a tie the
	 * first writer keeps both style and color; e.g. style 2 (rank 4) replaces style 1 (rank 3),
	 * but a second style 1 changes nothing.
	 */
	public void setX(int posX, int posY, byte style, ColorValue c) {
		byte m_oldStyle = this.m_borderStylesX[posY][posX];
		if(getBorderRank(style) > getBorderRank(m_oldStyle)) {
			this.m_borderStylesX[posY][posX] = style;
			this.m_borderColorsX[posY][posX] = c.getIndex();
		}

	}

	public void setY(int posX, int posY, byte style, ColorValue c) {
		byte m_oldStyle = this.m_borderStylesY[posY][posX];
		if(getBorderRank(style) > getBorderRank(m_oldStyle)) {
			this.m_borderStylesY[posY][posX] = style;
			this.m_borderColorsY[posY][posX] = c.getIndex();
		}

	}

	/**
	 * Turns a style -1 edge (rank 1) into 0 (rank 0), so it no longer claims the edge and falls
	 * into the empty default case of the draw switches; other styles are left alone.
	 */
	public void clearDefaultX(int posX, int posY) {
		if(this.m_borderStylesX[posY][posX] == -1) {
			this.m_borderStylesX[posY][posX] = 0;
		}

	}

	public void clearDefaultY(int posX, int posY) {
		if(this.m_borderStylesY[posY][posX] == -1) {
			this.m_borderStylesY[posY][posX] = 0;
		}

	}

	/**
	 * Draws edges between lines left..right and top..bottom in two passes, vertical edges first
	 * and horizontal edges after. It reads rows top-1 through bottom and columns left-1 through
	 * right, so the grids must cover them.
	 */
	public void paint(DeviceContext gdi, ExcelPalette palette, int left, int top,
			int right, int bottom) {
		this.palette = palette;
		this.pixelsPerHalfPointX = gdi.getPixelsPerHalfPointX();
		this.pixelsPerHalfPointY = gdi.getPixelsPerHalfPointY();

		int y;
		byte currColor;
		byte currStyle;
		for(int x = left; x <= right; ++x) {
			// Neighbours at the run's top junction: l2 is the vertical segment just above, l3 and
			// m2 the horizontal edges to its left and right; a neighbour beyond the grid edge
			// counts as eNone with color 0.
			short l2 = top > 0 ? this.m_borderStylesX[top - 1][x] : BorderStyle.eNone;
			byte cl2 = l2 == BorderStyle.eNone ? 0 : this.m_borderColorsX[top - 1][x];
			short l3 = x > 0 ? this.m_borderStylesY[top][x - 1] : BorderStyle.eNone;
			byte cl3 = l3 == BorderStyle.eNone ? 0 : this.m_borderColorsY[top][x - 1];
			byte m2 = this.m_borderStylesY[top][x];
			byte cm2 = this.m_borderColorsY[top][x];
			currStyle = this.m_borderStylesX[top][x];
			currColor = this.m_borderColorsX[top][x];
			// The run starts one pixel below the top line; the stroke starts one half-point left
			// of its grid line, e.g. a line at pixel 40 with 2 pixels per half-point gives x 39.
			int oy = this.m_borderPosY[top] + 1;
			int top2 = this.m_borderPosX[x] - this.pixelsPerHalfPointX + 1;

			// walk down the column and draw each run of equal style and color
			for(y = top + 1; ; ++y) {
				byte r2 = this.m_borderStylesX[y][x];
				byte cr2 = this.m_borderColorsX[y][x];
				// A run closes at the bottom line or where the next segment differs in style or
				// color; r2 is then the segment below, r3 and r4 the horizontal edges left and
				// right of the closing junction.
				if(y == bottom || currStyle != r2 || currColor != cr2) {
					short r3 = x > 0 ? this.m_borderStylesY[y][x - 1] : BorderStyle.eNone;
					byte cr3 = r3 == BorderStyle.eNone ? 0 : this.m_borderColorsY[y][x - 1];
					byte r4 = this.m_borderStylesY[y][x];
					byte cr4 = this.m_borderColorsY[y][x];
					int oy2 = this.m_borderPosY[y];
					if(currStyle != BorderStyle.eNone) {
						this.drawVerticalBorder(gdi, top2, oy, oy2, currStyle, currColor, l2, cl2, l3, cl3, m2,
								cm2, r2, cr2, r3, cr3, r4, cr4);
					}

					if(y == bottom) {
						break;
					}

					// The closing junction becomes the next run's top junction and the segment
					// below becomes the current run.
					l2 = currStyle;
					cl2 = currColor;
					l3 = r3;
					cl3 = cr3;
					m2 = r4;
					cm2 = cr4;
					currStyle = r2;
					currColor = cr2;
					oy = this.m_borderPosY[y] + 1;
				}
			}
		}

		for(y = top; y <= bottom; ++y) {
			byte[] stylesX = this.m_borderStylesX[y];
			byte[] colorsX = this.m_borderColorsX[y];
			byte[] stylesY = this.m_borderStylesY[y];
			byte[] colorsY = this.m_borderColorsY[y];
			// Start-junction neighbours: prevStyle is the horizontal edge to the left, aboveStyle
			// and belowStyle the vertical edges above and below that junction.
			short prevStyle = left > 0 ? stylesY[left - 1] : BorderStyle.eNone;
			byte prevColor = prevStyle == BorderStyle.eNone ? 0 : colorsY[left - 1];
			short aboveStyle = y > 0 ? this.m_borderStylesX[y - 1][left] : BorderStyle.eNone;
			byte aboveColor = aboveStyle == BorderStyle.eNone ? 0 : this.m_borderColorsX[y - 1][left];
			byte belowStyle = stylesX[left];
			byte belowColor = colorsX[left];
			currStyle = stylesY[left];
			currColor = colorsY[left];
			int ox = this.m_borderPosX[left] + 1;
			int ox2 = this.m_borderPosY[y] - this.pixelsPerHalfPointY + 1;

			// walk along the row and draw each run of equal style and color
			for(int x2 = left + 1; ; ++x2) {
				byte r5 = stylesY[x2];
				byte cr5 = colorsY[x2];
				short rr2 = y > 0 ? this.m_borderStylesX[y - 1][x2] : BorderStyle.eNone;
				byte crr2 = rr2 == BorderStyle.eNone ? 0 : this.m_borderColorsX[y - 1][x2];
				byte rr3 = stylesX[x2];
				byte crr3 = colorsX[x2];
				// A horizontal run only continues across a junction whose vertical edges above and
				// below both match its style and color; any other junction, and every junction for
				// style 6, ends the run so its ends are drawn separately.
				if(x2 == right || currStyle != r5 || currColor != cr5 || currStyle != rr2
						|| currColor != crr2 || currStyle != rr3 || currColor != crr3 || isSixBorder(currStyle)) {
					int ox2End = this.m_borderPosX[x2];
					if(currStyle != BorderStyle.eNone) {
						drawHorizontalBorder(gdi, ox2, ox, ox2End, currStyle, currColor, prevStyle, prevColor,
								aboveStyle, aboveColor, belowStyle, belowColor, r5, cr5, rr2, crr2, rr3, crr3);
					}

					if(x2 == right) {
						break;
					}

					prevStyle = currStyle;
					prevColor = currColor;
					aboveStyle = rr2;
					aboveColor = crr2;
					belowStyle = rr3;
					belowColor = crr3;
					currStyle = r5;
					currColor = cr5;
					ox = ox2End + 1;
				}
			}
		}

	}

	private static final boolean isSixBorder(int style) {
		return style == 6;
	}

	private static final boolean isWideBorder(int style) {
		return BorderStyle.isWide(style);
	}

	private static final boolean isSpecialBorder(int style) {
		return style == 5 || style == 6;
	}

	/**
	 * The styles ranked 4 or higher; at a junction they move a crossing run's end by one more
	 * half-point.
	 */
	private static final boolean isThickBorder(int style) {
		return style == 2 || style == 5 || style == 6 || style == 8 || style == 10 || style == 12;
	}

	/**
	 * Writes one style and color into vertical line posX for rows y1..y2 and stores posY as that
	 * line's pixel position; rank is not checked, unlike setX, and nothing changes when y1 > y2.
	 */
	public void initY(int posX, int y1, int y2, int posY, short style, int color) {
		while(y1 <= y2) {
			this.m_borderPosX[posX] = posY;
			this.m_borderStylesX[y1][posX] = (byte)style;
			this.m_borderColorsX[y1][posX] = (byte)color;
			++y1;
		}

	}

	/**
	 * Horizontal counterpart of initY: fills line posY for columns x1..x2 and stores posX as its
	 * pixel position.
	 */
	public void initX(int posY, int x1, int x2, int posX, short style, int color) {
		while(x1 <= x2) {
			this.m_borderPosY[posY] = posX;
			this.m_borderStylesY[posY][x1] = (byte)style;
			this.m_borderColorsY[posY][x1] = (byte)color;
			++x1;
		}

	}

	/**
	 * Parameters are positional: the run itself, the horizontal edge before it, the vertical edges
	 * above and below the start junction, the horizontal edge after it, then the vertical edges
	 * above and below the end junction. Nothing is drawn when prepareFill returns false.
	 */
	private void drawHorizontalBorder(DeviceContext gdi, int posY, int x1, int x2,
			int m_nMiddleStyle, int m_nMiddleColor, int m_nTopStyle, int m_nTopColor, int m_nLeftStyle,
			int m_nLeftColor, int m_nRightStyle, int m_nRightColor, int m_nBottomStyle, int m_nBottomColor,
			int m_nRTopStyle, int m_nRTopColor, int m_nRBottomStyle, int m_nRBottomColor) {
		if(!this.prepareFill(gdi, m_nMiddleStyle, m_nMiddleColor, false)) {
			return;
		}
		int logX = this.pixelsPerHalfPointX;
		int logY = this.pixelsPerHalfPointY;
		int porder = this.getBorderOrder(m_nMiddleStyle, m_nMiddleColor);
		int morder = this.getBorderOrder(m_nTopStyle, m_nTopColor);
		int lorder = this.getBorderOrder(m_nLeftStyle, m_nLeftColor);
		int rorder = this.getBorderOrder(m_nRightStyle, m_nRightColor);
		int scorder = this.getBorderOrder(m_nBottomStyle, m_nBottomColor);
		int sorder_l = this.getBorderOrder(m_nRTopStyle, m_nRTopColor);
		int sorder_r = this.getBorderOrder(m_nRBottomStyle, m_nRBottomColor);
		int porderc = getBorderRank(m_nMiddleStyle);
		int morderc = getBorderRank(m_nTopStyle);
		int scorderc = getBorderRank(m_nBottomStyle);
		// Each of the three strips gets its own start and end, moved by whole half-points by
		// whether neighbours are style 6 and by color order; e.g. with 2 pixels per half-point, a
		// style-6 edge before the run, a non-style-6 vertical above, and this run winning on order
		// move the upper strip's start 4 pixels left.
		if(m_nMiddleStyle == 6) {
			// double line: upper line, lower line and the gap between them
			int topStart = x1;
			int midStart = x1;
			int bottomStart = x1;
			int topEnd = x2;
			int midEnd = x2;
			int bottomEnd = x2;
			if(m_nTopStyle == 6) {
				if(m_nLeftStyle == 6) {
					if(lorder > porder) {
						topStart += logX;
					}
				} else if(porder > morder) {
					topStart -= logX * 2;
				} else {
					topStart += logX;
				}

				if(m_nRightStyle == 6) {
					if(rorder > porder) {
						bottomStart += logX;
					}
				} else if(porder > morder) {
					bottomStart -= logX * 2;
				} else {
					bottomStart += logX;
				}
			} else if(isWideBorder(m_nLeftStyle) || isWideBorder(m_nRightStyle)) {
				boolean leftSix = isSixBorder(m_nLeftStyle);
				boolean rightSix = isSixBorder(m_nRightStyle);
				if(leftSix | rightSix) {
					if(!leftSix) {
						topStart -= logX;
						if(porder > rorder) {
							topStart -= logX;
						}
					} else if(!rightSix) {
						bottomStart -= logX;
						if(porder > lorder) {
							bottomStart -= logX;
						}
					} else {
						if(porder < lorder) {
							topStart += logX;
						}

						if(porder < rorder) {
							bottomStart += logX;
						}
					}
				} else {
					topStart += logX;
					bottomStart += logX;
					midStart += logX;
				}
			}

			if(m_nBottomStyle == 6) {
				if(m_nRTopStyle == 6) {
					topEnd -= logX;
					if(sorder_l > porder) {
						topEnd -= logX;
					}
				} else if(porder >= scorder) {
					topEnd += logX;
				} else {
					topEnd -= logX * 2;
				}

				if(m_nRBottomStyle == 6) {
					bottomEnd -= logX;
					if(sorder_r > porder) {
						bottomEnd -= logX;
					}
				} else if(porder >= scorder) {
					bottomEnd += logX;
				} else {
					bottomEnd -= logX * 2;
				}
			} else if(!isWideBorder(m_nRTopStyle) && !isWideBorder(m_nRBottomStyle)) {
				if((m_nRTopStyle | m_nRBottomStyle) != 0) {
					topEnd -= logX;
					bottomEnd -= logX;
					midEnd -= logX;
				}
			} else {
				boolean rTopSix = isSixBorder(m_nRTopStyle);
				boolean rBottomSix = isSixBorder(m_nRBottomStyle);
				if(rTopSix | rBottomSix) {
					if(!rTopSix) {
						bottomEnd -= logX * 2;
						if(porder > sorder_r) {
							topEnd += logX;
							bottomEnd += logX;
						}
					} else if(!rBottomSix) {
						topEnd -= logX * 2;
						if(porder > sorder_l) {
							topEnd += logX;
							bottomEnd += logX;
						}
					} else {
						topEnd -= logX;
						bottomEnd -= logX;
						if(porder < sorder_l) {
							topEnd -= logX;
						}

						if(porder < sorder_r) {
							bottomEnd -= logX;
						}
					}
				} else {
					topEnd -= logX * 2;
					bottomEnd -= logX * 2;
					midEnd -= logX * 2;
				}
			}

			// Strips sit one half-point above posY, one below, and at posY with color index 1,
			// each logY pixels high; widths add 1 because both ends are inclusive.
			gdi.patCopy(topStart, posY - logY, topEnd - topStart + 1, logY);
			gdi.patCopy(bottomStart, posY + logY, bottomEnd - bottomStart + 1, logY);
			gdi.fillWithColor(midStart, posY, midEnd - midStart + 1, logY, 1);
			return;
		}
		// For other styles the start is one of two candidates: extended one half-point before x1
		// (two when a start vertical is rank 4 or higher), or trimmed at x1 (plus one half-point
		// when a start vertical is style 5 or 6).
		int startExtended = x1 - logX;
		if(isThickBorder(m_nLeftStyle) || isThickBorder(m_nRightStyle)) {
			startExtended -= logX;
		}

		int startTrimmed = x1;
		if(isSpecialBorder(m_nLeftStyle) || isSpecialBorder(m_nRightStyle)) {
			startTrimmed += logX;
		}

		int endTrimmed = x2 - logX;
		if(isThickBorder(m_nRTopStyle) || isThickBorder(m_nRBottomStyle)) {
			endTrimmed -= logX;
		}

		int endExtended = x2;
		if(isSpecialBorder(m_nRTopStyle) || isSpecialBorder(m_nRBottomStyle)) {
			endExtended += logX;
		}

		int start = startExtended;
		// The trimmed start is taken when the junction belongs elsewhere: the preceding edge ranks
		// higher or ties with higher order, both verticals are style 6, or a non-style-6 vertical
		// has higher order.
		if(morderc > porderc || morderc == porderc && morder > porder
				|| isSixBorder(m_nLeftStyle) && isSixBorder(m_nRightStyle)
				|| !isSixBorder(m_nLeftStyle) && lorder > porder
				|| !isSixBorder(m_nRightStyle) && rorder > porder) {
			start = startTrimmed;
		}

		int end = endExtended;
		// Same choice at the end junction, against the following edge and the verticals there.
		if(scorderc > porderc || scorderc == porderc && scorder > porder
				|| isSixBorder(m_nRTopStyle) && isSixBorder(m_nRBottomStyle)
				|| !isSixBorder(m_nRTopStyle) && sorder_l > porder
				|| !isSixBorder(m_nRBottomStyle) && sorder_r > porder) {
			end = endTrimmed;
		}

		int count = end - start + 1;
		// Height follows the style: one half-point at posY for -1 and the rank-3 styles, two from
		// one half-point above for the rank-4 styles, three for style 5, and logY/2 (1 when logY
		// is 2 or less) for style 7.
		switch(m_nMiddleStyle) {
			case -1:
			case 1:
			case 3:
			case 4:
			case 9:
			case 11:
			case 13:
				gdi.patCopy(start, posY, count, logY);
				break;
			case 2:
			case 8:
			case 10:
			case 12:
				gdi.patCopy(start, posY - logY, count, roundBorder(logY * 2, gdi.getFontScale()));
				break;
			case 5:
				gdi.patCopy(start, posY - logY, count, roundBorder(logY * 3, gdi.getFontScale()));
				break;
			case 7:
				gdi.patCopy(start, posY, count, logY <= 2?1:logY / 2);
				break;
			default:
				break;
		}

	}

	// Priority of a border style when two cells share an edge; higher wins.
	private static final int getBorderRank(int m_nTopStyle) {
		// Ranks: 5 to 6, 6 to 5, 2/8/10/12 to 4, 1/3/4/9/11/13 to 3, 7 to 2, -1 to 1, anything
		// else including 0 to 0.
		byte rank = 0;
		switch(m_nTopStyle) {
			case 1:
			case 3:
			case 4:
			case 9:
			case 11:
			case 13:
				rank = 3;
				break;
			case 2:
			case 8:
			case 10:
			case 12:
				rank = 4;
				break;
			case 5:
				rank = 6;
				break;
			case 6:
				rank = 5;
				break;
			case 7:
				rank = 2;
			default:
				break;
			case -1:
				rank = 1;
		}

		return rank;
	}

	// Tie-break order between borders of equal rank, based on color intensity.
	private final int getBorderOrder(int style, int color) {
		// Positive styles use the negated palette intensity, so a lower-intensity color orders
		// higher; style 0 gets Integer.MIN_VALUE and negative styles -2^30, so style 0 orders
		// below style -1.
		return style > 0?-this.palette.getRelativeIntensityFromIndex(color):(style >= 0?-2147483648:-1073741824);
	}

	/**
	 * Same positional layout as drawHorizontalBorder turned upright: the segment above, the
	 * horizontal edges left and right of the top junction, the segment below, then those left and
	 * right of the bottom junction.
	 */
	private void drawVerticalBorder(DeviceContext gdi, int posX, int y1, int y2, int m_nMiddleStyle,
			int m_nMiddleColor, int m_nTopStyle, int m_nTopColor, int m_nLeftStyle, int m_nLeftColor,
			int m_nRightStyle, int m_nRightColor, int m_nBottomStyle, int m_nBottomColor, int m_nRTopStyle,
			int m_nRTopColor, int m_nRBottomStyle, int m_nRBottomColor) {
		if(!this.prepareFill(gdi, m_nMiddleStyle, m_nMiddleColor, true)) {
			return;
		}
		int logX = this.pixelsPerHalfPointX;
		int logY = this.pixelsPerHalfPointY;
		int porder = this.getBorderOrder(m_nMiddleStyle, m_nMiddleColor);
		int morder = this.getBorderOrder(m_nTopStyle, m_nTopColor);
		int sorder_l = this.getBorderOrder(m_nBottomStyle, m_nBottomColor);
		int porderc = getBorderRank(m_nMiddleStyle);
		int morderc = getBorderRank(m_nTopStyle);
		int scorderc = getBorderRank(m_nBottomStyle);
		// The run claims the top junction when it wins on order without losing on rank, or wins on
		// rank, and then reaches up one half-point (two across a rank-4-or-higher horizontal);
		// e.g. logY 2, y1 11, a style 2 horizontal gives y1 7. Otherwise it starts one half-point
		// lower beside a style 5 or 6 horizontal.
		if(porder > morder && porderc >= morderc || porderc > morderc) {
			y1 -= logY;
			if(isThickBorder(m_nLeftStyle) || isThickBorder(m_nRightStyle)) {
				y1 -= logY;
			}
		} else if(isSpecialBorder(m_nLeftStyle) || isSpecialBorder(m_nRightStyle)) {
			y1 += logY;
		}

		// A run that wins the bottom junction passes y2 by a half-point only beside a style 5 or 6
		// horizontal; a losing run stops one or two half-points short.
		if(porder > sorder_l && porderc >= scorderc || porderc > scorderc) {
			if(isSpecialBorder(m_nRTopStyle) || isSpecialBorder(m_nRBottomStyle)) {
				y2 += logY;
			}
		} else {
			y2 -= logY;
			if(isThickBorder(m_nRTopStyle) || isThickBorder(m_nRBottomStyle)) {
				y2 -= logY;
			}
		}

		int count = y2 - y1 + 1;
		// Widths match the horizontal heights; style 6 draws two logX-wide lines one half-point
		// either side of posX and fills the middle with color index 1.
		switch(m_nMiddleStyle) {
			case -1:
			case 1:
			case 3:
			case 4:
			case 9:
			case 11:
			case 13:
				gdi.patCopy(posX, y1, logX, count);
				break;
			case 2:
			case 8:
			case 10:
			case 12:
				gdi.patCopy(posX - logX, y1, roundBorder(logX * 2, gdi.getFontScale()), count);
				break;
			case 5:
				gdi.patCopy(posX - logX, y1, roundBorder(logX * 3, gdi.getFontScale()), count);
				break;
			case 6:
				gdi.patCopy(posX - logX, y1, logX, count);
				gdi.patCopy(posX + logX, y1, logX, count);
				gdi.fillWithColor(posX, y1, logX, count, 1);
				break;
			case 7:
				gdi.patCopy(posX, y1, logX <= 2?1:logX / 2, y2 - y1);
			default:
				break;
		}

	}

	/**
	 * Below 100 percent the width is scaled by percent/100 through NumericUtils.roundInt and a
	 * zero result becomes 1, e.g. width 4 at 75 gives 3; at 100 or more it is returned unchanged.
	 */
	public static int roundBorder(int width, int percent) {
		if(percent < 100) {
			width = NumericUtils.roundInt(width * percent / 100d);
			if(width == 0) {
				width = 1;
			}

			return width;
		} else {
			return width;
		}
	}

	// Selects the fill pattern for the style; returns whether there is anything to draw.
	private boolean prepareFill(DeviceContext gdi, int style, int color, boolean vert) {
		// Pattern is 1 unless the style picks another: style 4 gives 31 vertical or 30 horizontal,
		// styles 3 and 8 give 5 or 6, style 13 gives 34 or 35, style 7 gives 2 when
		// getLogPixelsX() is 120 or less. Color index 1 returns false, so callers skip drawing.
		byte fill = 1;
		if(style == 4) {
			fill = (byte)(vert?31:30);
		} else if(style != 3 && style != 8) {
			if(style == 7) {
				if(gdi.getLogPixelsX() <= 120) {
					fill = 2;
				}
			} else if(style == 13) {
				fill = (byte)(vert?34:35);
			}
		} else {
			fill = (byte)(vert?5:6);
		}

		gdi.setFill(fill, color, 1);
		return color != 1;
	}
}
