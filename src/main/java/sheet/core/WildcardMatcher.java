package sheet.core;

import java.util.Vector;

/**
* Simple matches for text "matchString".
* The metacharacter '*' may be used to match any sequence of characters. The metacharacter '?' 
* may be used to match a single character.
*/

public class WildcardMatcher
{
    private String  pattern;            
    private int     patternLength;              
    private boolean exactMatch = false;       
    private boolean startsWithWildcard; 
    private boolean endsWithWildcard;   
    private String[]  segments;         
    private int literalLength;      

    public boolean isStringMatching (String matchString, String pattern)
    {
        this.pattern = pattern;                 
        patternLength = pattern.length();           
        parsePattern();   
        return matchRegion (matchString, 0, matchString.length());
    }

    
    private void parsePattern()
    {
   
      char ch;
		
	  // Find out if the pattern starts or ends with a wild card
      literalLength = 0;
      startsWithWildcard = pattern.startsWith("*");

 		endsWithWildcard = pattern.endsWith("*") && patternLength > 1;
		
	  // Identify all the segments in the template
	  Vector v = new Vector();
	  StringBuffer segment = new StringBuffer();
	  for(int i = 0; i < patternLength; )   {
	     switch (ch = pattern.charAt(i++)) {
		    case '*':
               if (segment.length() > 0) {
				  v.addElement(segment.toString());
				  literalLength += segment.length();
				  segment.setLength(0);
				}
                break;
            case '?':
                // a single-character wildcard is stored as '\0'
                segment.append('\0');
                break;
            default:
               segment.append(ch);
               break;
	     }
	  }

	  if (segment.length() > 0)   {          	//Ended with a segment
	     v.addElement(segment.toString());
	     literalLength += segment.length();
	  }
	  
      // Convert to array
	  segments = new String[v.size()];
	  v.copyInto(segments);
    }

    private final boolean matchRegion(String stringMatch, int startPos, int endPos)
    {
        int   posMatch;
        int   posTemplate;
        String  segmentData;
        int   segmentLength;
	    int   spaceLeft;
        int   segmentCount;
        int   segmentIndex;
        int   matchLength;  // The original string length
		
        matchLength = stringMatch.length();

		
        // Be sure startPos and endPos are sane
		if (startPos > endPos)
	    	return false;

		
        if (exactMatch)
            return endPos - startPos == patternLength &&
           			pattern.regionMatches(false, 0, stringMatch, startPos, patternLength);

		
        segmentCount = segments.length;
		if (segmentCount == 0 && (startsWithWildcard || endsWithWildcard))
           return true;

		
		
        //
        // Handle some special cases here.
        //

        // Minimum case
        if (startPos == endPos)
            return (patternLength == 0) ? true : false;

		// The pattern is empty, but the string isn't
        if (patternLength == 0)
            return (startPos == endPos) ? true : false;

        if (startPos < 0)
            startPos = 0;
		
        if (endPos > matchLength)
            endPos = matchLength;

        spaceLeft = endPos - literalLength;
        posMatch = startPos;

        // Not enough room for the literal characters of the pattern
        if (spaceLeft < 0)
            return false;

        segmentIndex = 0;



        // Get the first segment
		segmentData = segments[segmentIndex];
        segmentLength = segmentData.length();

		// Match this segment (we must match up front)
        if (!startsWithWildcard)  {
            if (!regionEquals(stringMatch, posMatch, segmentData, 0, segmentLength))
			   return false;
            segmentIndex++;
			posMatch += segmentLength;
        } // End match first segment

			
		// Nothing left.
		if ((segments.length == 1) && !startsWithWildcard && !endsWithWildcard)
	       return posMatch == endPos;



        //
        // The usual case. Only segment between can be checked here
        //
		
		for (; segmentIndex < segmentCount; segmentIndex++) {
            int questionMarks;

			segmentData = segments[segmentIndex];

            questionMarks = segmentData.indexOf('\u0000');
            posTemplate = findSegment(stringMatch, posMatch, endPos, segmentData);

            // a segment with '?' is searched with '?' matching any character
            if (posTemplate < 0 && questionMarks >= 0) {
                for (int p = posMatch; p <= endPos - segmentData.length(); p++) {
                    if (regionEquals(stringMatch, p, segmentData, 0, segmentData.length())) {
                        posTemplate = p;
                        break;
                    }
                }
            }

            // every segment must be found
            if (posTemplate < 0)
                return false;
  
            posMatch = posTemplate + segmentData.length();
        } // End loop to scan for each segment


        // Check for string leftover
        if (!endsWithWildcard && posMatch != endPos) {
            segmentLength = segmentData.length();
            return regionEquals(stringMatch, endPos - segmentLength, segmentData, 0, segmentLength);
        }

		return (segmentIndex == segmentCount);  // Did we use all the data ?

    } // End matchRegion 

    private final int findSegment(String s, int matchStart, int matchEnd, String segment)
    {
        int res;
		int max = matchEnd - segment.length();
	
	    res = s.indexOf(segment, matchStart);
        if (segment.equals(".")) {
          int dotSegment = 1;
        }
		
        if ((res == -1)||(res > max))
           res = -1;
		return res;
    }
                                
    
    
    
   private boolean regionEquals(String  s1,
                               int     start1,
                               String  s2,
                               int     start2,
                               int     length)
    {
        while (length-- > 0) 
        {
            char   ch1 = s1.charAt(start1++);
            char   ch2 = s2.charAt(start2++);
            
            if (
               !exactMatch
               && (ch2 == 0)
               || (ch2 == ch1)
               || (ch1 == ch2)
               || (ch1 == ch2)) 
            {
                continue;
            }
            else 
            {
                return false;
            }
        }
        return true;
    } 
}
