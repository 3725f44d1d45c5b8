/*
 * Writes XML text straight to a StringWriter, leaving a start tag open after startElement so
 * attributes can still be appended to it. The first text or child element closes the tag with '>',
 * and finishElement then emits either " />" or a matching end tag. Element names are kept on a
 * stack of reusable ElementInfo frames, so calls must nest, with one finishElement for each
 * startElement.
 */
package sheet.core;

import java.io.StringWriter;
import java.util.Calendar;

public class XmlWriter
{
	private StringWriter writer;
	private final MutableText buffer = new MutableText();
	private boolean startTagOpen;
	/**
	 * Frames are linked to both parent and child, so the chain at each depth is allocated once and
	 * reused by later pushes.
	 */
	private class ElementInfo
	{
		ElementInfo(final ElementInfo parent) { this.parent = parent; }
		final ElementInfo parent;
		ElementInfo child;
		String name;
		String value;
	}
	/**
	 * Points at the empty frame just above the top: pushElement stores the name here and moves to
	 * the child, and popElement steps back to the parent and reads the name there.
	 */
	private ElementInfo current;

	public XmlWriter(StringWriter writer)
	{
		this.writer = writer;
		current = new ElementInfo(null);
		startTagOpen = false;
	}

	/**
	 * Written only when val differs from def, so default values are left out.
	 */
	public final void writeAttribute( String name, boolean val, boolean def ) { if( val != def ) writeAttribute( name, val ); }
	public final void writeAttribute( String name, boolean val ) { writer.write(" "+name+"="+(val ? "\"1\" " : "\"0\"")); }
	
	/**
	 * A null value is skipped, as is one equal to def.
	 */
	public final void writeAttribute( String name, final String val, final String def ) { if( val != null && !val.equals(def) ) writeAttribute( name, val ); }
	public final void writeAttribute( String name, final String val ) { writer.write(" "+name+"=\""+val+"\""); }

	public final void writeAttribute( String name, int val, int def ) { if( val != def ) writeAttribute( name, val ); }
	public final void writeAttribute( String name, int val ) { writer.write(" "+name+"=\""+val+"\""); }

	public final void writeAttribute( String name, double val ) { writer.write(" "+name+"=\""+val+"\""); }

	//	Formats the calendar as yyyy-MM-ddTHH:mm:ss.
	public static String CalendarToString( final Calendar val )
	{
		final MutableText buf = new MutableText();
		Calendar.getInstance();
		buf.m_nLength = 0;
		buf.append( val.get(Calendar.YEAR) );
		buf.append( "-" );
		// Calendar months count from 0, hence the +1.
		buf.append( padNumber( val.get(Calendar.MONTH)+1, 2 ) );
		buf.append( "-" );
		buf.append( padNumber( val.get(Calendar.DAY_OF_MONTH), 2 ) );
		buf.append( "T" );
		buf.append( padNumber( val.get(Calendar.HOUR_OF_DAY), 2 ) );
		buf.append( ":" );
		buf.append( padNumber( val.get(Calendar.MINUTE), 2 ) );
		buf.append( ":" );
		buf.append( padNumber( val.get(Calendar.SECOND), 2 ) );
		return buf.toString();
	}

	/**
	 * Left-pads with zeros to the given width; for example, 7 with 2 digits gives "07", while
	 * longer numbers are left unchanged.
	 */
	private static MutableText padNumber( int num, int digits )
	{
		MutableText n = new MutableText();
		n.append( num );
		while( n.length() < digits )
			n.insert( "0", 0 );
		return n;
	}

	public final void writeAttribute( String name, final MutableText val ) { writer.write(" "+name+"=\""+val.toString()+"\""); }

	public final void write(String val) { writer.write( val ); }
	/**
	 * When the flag is set, any pending start tag is closed first, so the text becomes element
	 * content.
	 */
	public final void write(String val, boolean dontOpenTagForCrLf) { if( dontOpenTagForCrLf && startTagOpen ) closeStartTag(); writer.write( val ); }

	public void writeText(String text) { closeStartTag(); writer.write( text ); }

	private void closeStartTag()
	{
		if( startTagOpen )
		{
			writer.write( ">" );
			startTagOpen = false;
		}
	}

	/**
	 * With no content written, this yields a self-closing element such as <a b="c" />.
	 */
	public void writeElement( String elemName, String attrName, String attrValue )
	{
		startElement( elemName );
		writeAttribute( attrName, attrValue );
		finishElement();
	}

	public void writeElementValue( String elemName, String value )
	{
		startElement( elemName );
		writeText( value );
		finishElement();
	}

	public void startElement(String elemName)
	{
		closeStartTag();
		pushElement( elemName );
		writer.write( "<" );
		writer.write( elemName );
		startTagOpen = true;
	}

	public void finishElement()
	{
		// A start tag that is still open means no content was written, so the element closes
		// itself.
		if( startTagOpen )
		{
			popElement();
			writer.write( " />" );
			startTagOpen = false;
		}
		else
		{
			writer.write( "</" );
			writer.write( popElement() );
			writer.write( ">" );
		}
	}

	private void pushElement( String elemName )
	{
		if( current.child == null )
		{
			current.child = new ElementInfo( current );
		}
		current.name = elemName;
		// The frame receiving the name must not hold a leftover value.
		while (current.value != null)
			throw new AssertionError( "Element name has a value when pushing an element token." );
		current = current.child;
	}

	private String popElement()
	{
		// current must be the empty frame above a pushed one, so popping with nothing pushed fails
		// here.
		if (current.name != null || current.parent == null)
			throw new AssertionError();
		current = current.parent;
		final String name = current.name;
		// Clearing the name and value leaves this frame ready for the next push at this depth.
		current.name = null;
		current.value = null;
		return name;
	}
}
