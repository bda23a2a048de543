package com.talrero.sc.codec.encode;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Implementation of an HTML encoder. See <a
 * href="http://www.w3.org/TR/REC-html40/sgml/entities.html"
 * >http://www.w3.org/TR/REC-html40/sgml/entities.html</a> for list of
 * all supported HTML encoded characters. Encoding is applied to
 * characters <code>&amp;, &lt;, &gt;, '</code>, and <code>"</code>.
 * </p>
 */

public class HTMLEncoder extends Encoder {

    /////////////////////////////////////////////////////////
    //
    //  Data
    //
    /////////////////////////////////////////////////////////

    protected final static char [] AMP_REF      = "&amp;".toCharArray();
    /**
     * The apostrophe is written as the numeric reference &#39; because HTML 4 defines no named
     * entity for it. On decode this form goes to the numeric-reference decoder, not to the entity
     * map.
     */
    protected final static char [] APOS_REF     = "&#39;".toCharArray();
    protected final static char [] GT_REF       = "&gt;".toCharArray();
    protected final static char [] LT_REF       = "&lt;".toCharArray();
    protected final static char [] QUOT_REF     = "&quot;".toCharArray();
    protected final static char [] CHAR_REF_START = "&#".toCharArray();
	
    /**
     * Shared instance returned by encoder(). encode and decode keep all their state in locals and
     * this class adds no instance fields, so one instance serves every caller.
     */
    protected static Encoder encoder  = new HTMLEncoder();

    /////////////////////////////////////////////////////////
    //
    //  Operations
    //
    /////////////////////////////////////////////////////////

    public static Encoder encoder() {
	// Every call returns the same object.
	return encoder;
    }
    
    /** Encodes src char[] starting from soff of length len using
     *  the encoding provided by the concrete subclass of Encoder.
     *  This method is the heart of Encoder. It will encode the
     *  content of src and place it on dst.
     *
     * @param src the char[] to encode.
     *
     * @param soff the starting offset of the data to encode.
     *
     * @param len the number of elements to encode.
     *
     * @param dst the Writer to append the encoding.
     */

    public int encode(char[] src, int soff, int len, Writer dst)
        throws IOException {
	
	// Counts characters written to dst, not characters read. "a<b" reads 3 chars, writes "a&lt;b"
	// and returns 6.
	int num = 0;	
	// From here len is the exclusive end index, so the loop covers src[soff] through
	// src[soff+len-1]. A len of zero writes nothing and returns 0.
	len += soff;
	
        for(int i=soff; i<len; i++) {
            
            char ch = src[i];
            
            // Each source character is tested once, and its replacement goes straight to dst
            // without being scanned again. So an existing "&lt;" comes out as "&amp;lt;", and
            // encoding text that is already encoded encodes it twice. Every character other than
            // these five, including non-ASCII ones, is copied as it is.
            if       (ch == '&')   { dst.write(AMP_REF);  num += AMP_REF.length; }
	    else if  (ch == '\'')   { dst.write(APOS_REF);  num += APOS_REF.length; }
            else if  (ch == '>')   { dst.write(GT_REF);   num += GT_REF.length; }
            else if  (ch == '<')   { dst.write(LT_REF);   num += LT_REF.length; } 
            else if  (ch == '"')   { dst.write(QUOT_REF); num += QUOT_REF.length; } 
	    else    { dst.write(ch);            num++; }

        }
		
	return num;
    }
    
    /** Decodes src char[] starting from soff of length len using
     *  the encoding provided by the concrete subclass of Encoder.
     *  It will decode the content of src and place it on dst.
     *
     * @param src the char[] to decode.
     *
     * @param soff the starting offset of the data to decode.
     *
     * @param len the number of elements to decode.
     *
     * @param dst the Writer to append the decoding.
     */
     
    
    public int decode(char[] src, int soff, int len, Writer dst)
        throws IOException {
	
	// Counts decoded characters written, which is usually fewer than len. "&lt;b" reads 5 chars
	// and returns 2.
	int num= 0;
	// Numeric references of the form &#...; are handed whole to this decoder, and the count it
	// returns is added to num.
	Encoder charRefEncoder = CharRefEncoder.encoder();
		
	// len becomes the exclusive end index, as in encode.
	len += soff;
    
	for(int i=soff; i<len; i++) {
            
            char ch = src[i];
            
            // An ampersand is taken as the start of a reference; it is copied as plain text only
            // when an unknown name follows it with no ';'.
            if(ch == '&') {
                char c = (i+1 < len) ? src[i+1] : '\0';
                if (c == '#') {
		    // The ';' search starts one character past "&#", so the span passed on holds "&#" and
		    // at least one more character unless the range ends first. The span ends with the ';', or at the range
		    // end if there is none. For "&#65;" at i = 0, k stops at 4 and the decoder gets the 5
		    // chars "&#65;".
		    int k = Math.min(i+3, len);
		    for (; k < len && src[k] != ';'; k++);
		    num += charRefEncoder.decode(src, i, Math.min(k+1, len)-i, dst);
		    // i lands on the ';' (or on len), and the loop's i++ steps past it, so the terminator
		    // is never copied to dst.
		    i = k;
                }
                else {
                    // The name starts right after '&', is at least one character long unless the range ends first, and ends
                    // before the next ';' or at the range end. For "&lt;" at i = 0, k stops at 3
                    // and ent is the k-i-1 = 2 chars "lt".
                    int k = Math.min(i+2, len);
                    for (; k < len && src[k] != ';'; k++);
		
		    String ent = new String(src, i+1, k-i-1);
		    // Lookup is exact and case-sensitive, so "ETH" and "eth" give different characters and
		    // "LT" finds nothing.
		    Character c2 = HTMLEntities.get(ent);
		    // An unknown name writes nothing and adds nothing to num. The whole reference,
		    // including its ';', is dropped from the output. With no ';' after it, the '&' is
		    // plain text: it is written alone and the chars after it are copied on the following
		    // iterations.
		    if (c2 != null) {
			dst.write(c2.charValue());
			num += 1;
		    }
		    else if (k == len) {
			dst.write(ch);
			num += 1;
			continue;
		    }
		    // As in the numeric branch, the loop's increment moves past the ';'.
		    i = k;
                }
            }
            else { dst.write(ch); num += 1; }
            
        }
	
	return num;
    }

    
	/**
	 *	Maps HTML entity names (e.g. "nbsp") to characters
	 **/
	
	public static final Map<String, Character> HTMLEntities = new HashMap<String, Character>();
	
	static {
		// The table is filled once, when the class is initialized. decode only reads it when
		// called, so lookups see the full table. A later put replaces an earlier one for the same
		// key, so the order of this block decides what a repeated name decodes to. The map is
		// public and mutable, and entries changed elsewhere change decoding for every caller.
		HTMLEntities.put("sp"     , Character.valueOf(' '));      // Blank space 
		HTMLEntities.put("excl"   , Character.valueOf('!'));      // Exclamation mark 
		// quot, amp, apos, lt and gt turn encode's output back into the original characters. The
		// apostrophe is the exception: encode writes it as &#39;, which takes the numeric path
		// instead.
		HTMLEntities.put("quot"   , Character.valueOf('"'));      // Double quote 
		HTMLEntities.put("num"    , Character.valueOf('#'));      // Number sign 
		HTMLEntities.put("dollar" , Character.valueOf('$'));      // Dollar sign 
		HTMLEntities.put("percnt" , Character.valueOf('%'));      // Percent sign 
		HTMLEntities.put("amp"    , Character.valueOf('&'));      // Ampersand 
		HTMLEntities.put("apos"   , Character.valueOf('\''));      // Apostrophe 
		HTMLEntities.put("lpar"   , Character.valueOf('('));      // Left parenthesis 
		HTMLEntities.put("rpar"   , Character.valueOf(')'));      // Right parenthesis 
		HTMLEntities.put("ast"    , Character.valueOf('*'));      // Asterisk 
		HTMLEntities.put("plus"   , Character.valueOf('+'));      // Plus sign 
		HTMLEntities.put("comma"  , Character.valueOf(','));      // Comma 
		HTMLEntities.put("hyphen" , Character.valueOf('-'));      // Hyphen 
		// "minus" is put again further down with U+2212, which replaces this '-'. "hyphen" is not
		// repeated and still decodes to '-'.
		HTMLEntities.put("minus"  , Character.valueOf('-'));      // Hyphen 
		HTMLEntities.put("period" , Character.valueOf('.'));      // Period (fullstop) 
		HTMLEntities.put("sol"    , Character.valueOf('/'));      // Solidus (slash) 
		HTMLEntities.put("colon"  , Character.valueOf(':'));      // Colon 
		HTMLEntities.put("semi"   , Character.valueOf(';'));      // Semicolon 
		HTMLEntities.put("lt"     , Character.valueOf('<'));      // Less-than sign 
		HTMLEntities.put("equals" , Character.valueOf('='));      // Equals sign 
		HTMLEntities.put("gt"     , Character.valueOf('>'));      // Greater-than sign 
		HTMLEntities.put("quest"  , Character.valueOf('?'));      // Question mark 
		HTMLEntities.put("commat" , Character.valueOf('@'));      // Commercial at 
		HTMLEntities.put("lsqb"   , Character.valueOf('['));      // Left square bracket 
		HTMLEntities.put("bsol"   , Character.valueOf('\\'));      // Reverse solidus (backslash) 
		HTMLEntities.put("rsqb"   , Character.valueOf(']'));      // Right square bracket 
		// "circ" and "tilde" are put again further down with U+02C6 and U+02DC. Those later values
		// replace '^' and '~', so no name in the table decodes to either ASCII character.
		HTMLEntities.put("circ"   , Character.valueOf('^'));      // Caret 
		HTMLEntities.put("lowbar" , Character.valueOf('_'));      // Horizontal bar 
		HTMLEntities.put("horbar" , Character.valueOf('_'));      // Horizontal bar 
		HTMLEntities.put("grave"  , Character.valueOf('`'));      // Grave accent 
		HTMLEntities.put("lcub"   , Character.valueOf('{'));      // Left curly brace 
		HTMLEntities.put("verbar" , Character.valueOf('|'));      // Vertical bar 
		HTMLEntities.put("rcub"   , Character.valueOf('}'));      // Right curly brace 
		HTMLEntities.put("tilde"  , Character.valueOf('~'));      // Tilde 
		// This group maps to code points 0x82 to 0x9f. Names that are put again further down
		// (fnof, hellip, dagger, Dagger, permil, Scaron, lsaquo, OElig, lsquo, rsquo, ldquo,
		// rdquo, bull, ndash, mdash, trade, scaron, rsaquo, oelig, Yuml) end up with that later
		// value. Only the names given once here keep a value from this block: lsquor, ldquor,
		// ldots, rsquor, rdquor, endash and emdash.
		HTMLEntities.put("lsquor" , Character.valueOf('\u0082'));         // Single low-9 quotation mark 
		HTMLEntities.put("fnof"   , Character.valueOf('\u0083'));      // Latin small f with hook = function
		HTMLEntities.put("ldquor" , Character.valueOf('\u0084'));         // Double low-9 quotation mark 
		HTMLEntities.put("hellip" , Character.valueOf('\u0085'));      // Horizontal ellipsis 
		// Because "hellip" is replaced later, "&ldots;" and "&hellip;" decode to different
		// characters.
		HTMLEntities.put("ldots"  , Character.valueOf('\u0085'));      // Horizontal ellipsis 
		HTMLEntities.put("dagger" , Character.valueOf('\u0086'));      // Dagger 
		HTMLEntities.put("Dagger" , Character.valueOf('\u0087'));         // Double dagger 
		HTMLEntities.put("permil" , Character.valueOf('\u0089'));         // Per mille sign 
		HTMLEntities.put("Scaron" , Character.valueOf('\u008a'));      // Latin capital S with caron 
		HTMLEntities.put("lsaquo" , Character.valueOf('\u008b'));      // Single left-pointing angle quotation mark 
		HTMLEntities.put("OElig"  , Character.valueOf('\u008c'));      // Latin capital ligature OE 
		HTMLEntities.put("lsquo"  , Character.valueOf('\u0091'));         // Left single quotation mark 
		HTMLEntities.put("rsquor" , Character.valueOf('\u0091'));         // Left single quotation mark 
		HTMLEntities.put("rsquo"  , Character.valueOf('\u0092'));         // Right single quotation mark 
		HTMLEntities.put("ldquo"  , Character.valueOf('\u0093'));         // Left double quotation mark 
		HTMLEntities.put("rdquor" , Character.valueOf('\u0093'));         // Left double quotation mark 
		HTMLEntities.put("rdquo"  , Character.valueOf('\u0094'));         // Right double quotation mark 
		HTMLEntities.put("bull"   , Character.valueOf('\u0095'));         // Bullet = black small circle 
		HTMLEntities.put("ndash"  , Character.valueOf('\u0096'));      // En dash 
		HTMLEntities.put("endash" , Character.valueOf('\u0096'));      // En dash 
		HTMLEntities.put("mdash"  , Character.valueOf('\u0097'));         // Em dash 
		HTMLEntities.put("emdash" , Character.valueOf('\u0097'));         // Em dash 
		HTMLEntities.put("trade"  , Character.valueOf('\u0099'));         // Trade mark sign 
		HTMLEntities.put("scaron" , Character.valueOf('\u009a'));      // Latin small s with caron 
		HTMLEntities.put("rsaquo" , Character.valueOf('\u009b'));         // Single right-pointing angle quotation mark 
		HTMLEntities.put("oelig"  , Character.valueOf('\u009c'));      // Latin small ligature oe 
		HTMLEntities.put("Yuml"   , Character.valueOf('\u009f'));         // Latin capital letter Y with diaeresis 
		// From here through yuml the keys run in order over U+00A0 to U+00FF. Alias names such as
		// brkbar, die, hibar and half share a value with the name before them.
		HTMLEntities.put("nbsp"   , Character.valueOf('\u00a0'));      // No-break space 
		HTMLEntities.put("iexcl"  , Character.valueOf('\u00a1'));         // Inverted exclamation mark 
		HTMLEntities.put("cent"   , Character.valueOf('\u00a2'));         // Cent sign 
		HTMLEntities.put("pound"  , Character.valueOf('\u00a3'));         // Pound sign 
		HTMLEntities.put("curren" , Character.valueOf('\u00a4'));         // Currency sign 
		HTMLEntities.put("yen"    , Character.valueOf('\u00a5'));         // Yen sign 
		HTMLEntities.put("brvbar" , Character.valueOf('\u00a6'));         // Broken bar 
		HTMLEntities.put("brkbar" , Character.valueOf('\u00a6'));         // Broken bar 
		HTMLEntities.put("sect"   , Character.valueOf('\u00a7'));         // Section sign 
		HTMLEntities.put("uml"    , Character.valueOf('\u00a8'));         // Diaeresis 
		HTMLEntities.put("die"    , Character.valueOf('\u00a8'));         // Diaeresis 
		HTMLEntities.put("copy"   , Character.valueOf('\u00a9'));         // Copyright sign 
		HTMLEntities.put("ordf"   , Character.valueOf('\u00aa'));         // Feminine ordinal indicator 
		HTMLEntities.put("laquo"  , Character.valueOf('\u00ab'));         // Left-pointing double angle quotation mark 
		HTMLEntities.put("not"    , Character.valueOf('\u00ac'));         // Not sign 
		HTMLEntities.put("shy"    , Character.valueOf('\u00ad'));         // Soft hyphen 
		HTMLEntities.put("reg"    , Character.valueOf('\u00ae'));         // Registered sign 
		HTMLEntities.put("macr"   , Character.valueOf('\u00af'));         // Macron 
		HTMLEntities.put("hibar"  , Character.valueOf('\u00af'));         // Macron 
		HTMLEntities.put("deg"    , Character.valueOf('\u00b0'));         // Degree sign 
		HTMLEntities.put("plusmn" , Character.valueOf('\u00b1'));         // Plus-minus sign 
		HTMLEntities.put("sup2"   , Character.valueOf('\u00b2'));         // Superscript two 
		HTMLEntities.put("sup3"   , Character.valueOf('\u00b3'));         // Superscript three 
		HTMLEntities.put("acute"  , Character.valueOf('\u00b4'));         // Acute accent 
		HTMLEntities.put("micro"  , Character.valueOf('\u00b5'));         // Micro sign 
		HTMLEntities.put("para"   , Character.valueOf('\u00b6'));         // Pilcrow sign = paragraph 
		HTMLEntities.put("middot" , Character.valueOf('\u00b7'));         // Middle dot 
		HTMLEntities.put("cedil"  , Character.valueOf('\u00b8'));      // Cedilla 
		HTMLEntities.put("sup1"   , Character.valueOf('\u00b9'));         // Superscript one 
		HTMLEntities.put("ordm"   , Character.valueOf('\u00ba'));         // Masculine ordinal indicator 
		HTMLEntities.put("raquo"  , Character.valueOf('\u00bb'));         // Right-pointing double angle quotation mark 
		HTMLEntities.put("frac14" , Character.valueOf('\u00bc'));         // Vulgar fraction one quarter 
		HTMLEntities.put("frac12" , Character.valueOf('\u00bd'));         // Vulgar fraction one half 
		HTMLEntities.put("half"   , Character.valueOf('\u00bd'));         // Vulgar fraction one half 
		HTMLEntities.put("frac34" , Character.valueOf('\u00be'));         // Vulgar fraction three quarters 
		HTMLEntities.put("iquest" , Character.valueOf('\u00bf'));         // Inverted question mark 
		HTMLEntities.put("Agrave" , Character.valueOf('\u00c0'));         // Latin capital letter A with grave 
		HTMLEntities.put("Aacute" , Character.valueOf('\u00c1'));         // Latin capital letter A with acute 
		HTMLEntities.put("Acirc"  , Character.valueOf('\u00c2'));         // Latin capital letter A with circumflex 
		HTMLEntities.put("Atilde" , Character.valueOf('\u00c3'));         // Latin capital letter A with tilde 
		HTMLEntities.put("Auml"   , Character.valueOf('\u00c4'));         // Latin capital letter A with diaeresis 
		HTMLEntities.put("Aring"  , Character.valueOf('\u00c5'));         // Latin capital letter A with ring above 
		HTMLEntities.put("AElig"  , Character.valueOf('\u00c6'));         // Latin capital letter AE 
		HTMLEntities.put("Ccedil" , Character.valueOf('\u00c7'));         // Latin capital letter C with cedilla 
		HTMLEntities.put("Egrave" , Character.valueOf('\u00c8'));         // Latin capital letter E with grave 
		HTMLEntities.put("Eacute" , Character.valueOf('\u00c9'));         // Latin capital letter E with acute 
		HTMLEntities.put("Ecirc"  , Character.valueOf('\u00ca'));         // Latin capital letter E with circumflex 
		HTMLEntities.put("Euml"   , Character.valueOf('\u00cb'));         // Latin capital letter E with diaeresis 
		HTMLEntities.put("Igrave" , Character.valueOf('\u00cc'));         // Latin capital letter I with grave 
		HTMLEntities.put("Iacute" , Character.valueOf('\u00cd'));         // Latin capital letter I with acute 
		HTMLEntities.put("Icirc"  , Character.valueOf('\u00ce'));         // Latin capital letter I with circumflex 
		HTMLEntities.put("Iuml"   , Character.valueOf('\u00cf'));         // Latin capital letter I with diaeresis 
		HTMLEntities.put("ETH"    , Character.valueOf('\u00d0'));         // Latin capital letter ETH 
		HTMLEntities.put("Ntilde" , Character.valueOf('\u00d1'));         // Latin capital letter N with tilde 
		HTMLEntities.put("Ograve" , Character.valueOf('\u00d2'));         // Latin capital letter O with grave 
		HTMLEntities.put("Oacute" , Character.valueOf('\u00d3'));         // Latin capital letter O with acute 
		HTMLEntities.put("Ocirc"  , Character.valueOf('\u00d4'));         // Latin capital letter O with circumflex 
		HTMLEntities.put("Otilde" , Character.valueOf('\u00d5'));         // Latin capital letter O with tilde 
		HTMLEntities.put("Ouml"   , Character.valueOf('\u00d6'));         // Latin capital letter O with diaeresis 
		HTMLEntities.put("times"  , Character.valueOf('\u00d7'));         // Multiplication sign 
		HTMLEntities.put("Oslash" , Character.valueOf('\u00d8'));         // Latin capital letter O with stroke 
		HTMLEntities.put("Ugrave" , Character.valueOf('\u00d9'));         // Latin capital letter U with grave 
		HTMLEntities.put("Uacute" , Character.valueOf('\u00da'));         // Latin capital letter U with acute 
		HTMLEntities.put("Ucirc"  , Character.valueOf('\u00db'));         // Latin capital letter U with circumflex 
		HTMLEntities.put("Uuml"   , Character.valueOf('\u00dc'));         // Latin capital letter U with diaeresis 
		HTMLEntities.put("Yacute" , Character.valueOf('\u00dd'));         // Latin capital letter Y with acute 
		HTMLEntities.put("THORN"  , Character.valueOf('\u00de'));         // Latin capital letter THORN 
		HTMLEntities.put("szlig"  , Character.valueOf('\u00df'));      // Latin small letter sharp s = ess-zed 
		HTMLEntities.put("agrave" , Character.valueOf('\u00e0'));         // Latin small letter a with grave 
		HTMLEntities.put("aacute" , Character.valueOf('\u00e1'));         // Latin small letter a with acute 
		HTMLEntities.put("acirc"  , Character.valueOf('\u00e2'));         // Latin small letter a with circumflex 
		HTMLEntities.put("atilde" , Character.valueOf('\u00e3'));         // Latin small letter a with tilde 
		HTMLEntities.put("auml"   , Character.valueOf('\u00e4'));         // Latin small letter a with diaeresis 
		HTMLEntities.put("aring"  , Character.valueOf('\u00e5'));         // Latin small letter a with ring above 
		HTMLEntities.put("aelig"  , Character.valueOf('\u00e6'));         // Latin small letter ae 
		HTMLEntities.put("ccedil" , Character.valueOf('\u00e7'));         // Latin small letter c with cedilla 
		HTMLEntities.put("egrave" , Character.valueOf('\u00e8'));         // Latin small letter e with grave 
		HTMLEntities.put("eacute" , Character.valueOf('\u00e9'));         // Latin small letter e with acute 
		HTMLEntities.put("ecirc"  , Character.valueOf('\u00ea'));         // Latin small letter e with circumflex 
		HTMLEntities.put("euml"   , Character.valueOf('\u00eb'));         // Latin small letter e with diaeresis 
		HTMLEntities.put("igrave" , Character.valueOf('\u00ec'));         // Latin small letter i with grave 
		HTMLEntities.put("iacute" , Character.valueOf('\u00ed'));         // Latin small letter i with acute 
		HTMLEntities.put("icirc"  , Character.valueOf('\u00ee'));         // Latin small letter i with circumflex 
		HTMLEntities.put("iuml"   , Character.valueOf('\u00ef'));         // Latin small letter i with diaeresis 
		HTMLEntities.put("eth"    , Character.valueOf('\u00f0'));         // Latin small letter eth 
		HTMLEntities.put("ntilde" , Character.valueOf('\u00f1'));         // Latin small letter n with tilde 
		HTMLEntities.put("ograve" , Character.valueOf('\u00f2'));         // Latin small letter o with grave 
		HTMLEntities.put("oacute" , Character.valueOf('\u00f3'));         // Latin small letter o with acute 
		HTMLEntities.put("ocirc"  , Character.valueOf('\u00f4'));         // Latin small letter o with circumflex 
		HTMLEntities.put("otilde" , Character.valueOf('\u00f5'));         // Latin small letter o with tilde 
		HTMLEntities.put("ouml"   , Character.valueOf('\u00f6'));         // Latin small letter o with diaeresis 
		HTMLEntities.put("divide" , Character.valueOf('\u00f7'));         // Division sign 
		HTMLEntities.put("oslash" , Character.valueOf('\u00f8'));         // Latin small letter o with stroke 
		HTMLEntities.put("ugrave" , Character.valueOf('\u00f9'));         // Latin small letter u with grave 
		HTMLEntities.put("uacute" , Character.valueOf('\u00fa'));         // Latin small letter u with acute 
		HTMLEntities.put("ucirc"  , Character.valueOf('\u00fb'));         // Latin small letter u with circumflex 
		HTMLEntities.put("uuml"   , Character.valueOf('\u00fc'));         // Latin small letter u with diaeresis 
		HTMLEntities.put("yacute" , Character.valueOf('\u00fd'));         // Latin small letter y with acute 
		HTMLEntities.put("thorn"  , Character.valueOf('\u00fe'));         // Latin small letter thorn 
		HTMLEntities.put("yuml"   , Character.valueOf('\u00ff'));         // Latin small letter y with diaeresis
		// Replaces the U+0083 put for "fnof" earlier, so "&fnof;" decodes to U+0192.
		HTMLEntities.put("fnof"   , Character.valueOf('\u0192'));      // Latin small f with hook = function
		HTMLEntities.put("Alpha"  , Character.valueOf('\u0391'));         // Greek capital letter alpha, U+0391 
		HTMLEntities.put("Beta"   , Character.valueOf('\u0392'));         // Greek capital letter beta, U+0392 
		HTMLEntities.put("Gamma"  , Character.valueOf('\u0393'));         // Greek capital letter gamma, U+0393 ISOgrk3
		HTMLEntities.put("Epsilon", Character.valueOf('\u0395'));         // Greek capital letter epsilon, U+0395 
		HTMLEntities.put("Zeta"   , Character.valueOf('\u0396'));         // Greek capital letter zeta, U+0396 
		HTMLEntities.put("Eta"    , Character.valueOf('\u0397'));         // Greek capital letter eta, U+0397 
		HTMLEntities.put("Theta"  , Character.valueOf('\u0398'));         // Greek capital letter theta, U+0398 ISOgrk3
		HTMLEntities.put("Iota"   , Character.valueOf('\u0399'));         // Greek capital letter iota, U+0399 
		HTMLEntities.put("Kappa"  , Character.valueOf('\u039a'));         // Greek capital letter kappa, U+039A 
		HTMLEntities.put("Lambda" , Character.valueOf('\u039b'));         // Greek capital letter lambda, U+039B ISOgrk3
		HTMLEntities.put("Mu"     , Character.valueOf('\u039c'));         // Greek capital letter mu, U+039C 
		HTMLEntities.put("Nu"     , Character.valueOf('\u039d'));         // Greek capital letter nu, U+039D 
		HTMLEntities.put("Xi"     , Character.valueOf('\u039e'));         // Greek capital letter xi, U+039E ISOgrk3
		HTMLEntities.put("Omicron", Character.valueOf('\u039f'));         // Greek capital letter omicron, U+039F 
		HTMLEntities.put("Pi"     , Character.valueOf('\u03a0'));         // Greek capital letter pi, U+03A0 ISOgrk3
		HTMLEntities.put("Rho"    , Character.valueOf('\u03a1'));         // Greek capital letter rho, U+03A1 
		HTMLEntities.put("Sigma"  , Character.valueOf('\u03a3'));         // Greek capital letter sigma, U+03A3 ISOgrk3
		HTMLEntities.put("Tau"    , Character.valueOf('\u03a4'));         // Greek capital letter tau, U+03A4 
		HTMLEntities.put("Upsilon", Character.valueOf('\u03a5'));         // Greek capital letter upsilon, U+03A5 ISOgrk3
		HTMLEntities.put("Phi"    , Character.valueOf('\u03a6'));         // Greek capital letter phi, U+03A6 ISOgrk3
		HTMLEntities.put("Chi"    , Character.valueOf('\u03a7'));         // Greek capital letter chi, U+03A7 
		HTMLEntities.put("Psi"    , Character.valueOf('\u03a8'));         // Greek capital letter psi, U+03A8 ISOgrk3
		HTMLEntities.put("Omega"  , Character.valueOf('\u03a9'));         // Greek capital letter omega, U+03A9 ISOgrk3
		HTMLEntities.put("alpha"  , Character.valueOf('\u03b1'));         // Greek small letter alpha, U+03B1 ISOgrk3
		HTMLEntities.put("beta"   , Character.valueOf('\u03b2'));         // Greek small letter beta, U+03B2 ISOgrk3
		HTMLEntities.put("gamma"  , Character.valueOf('\u03b3'));         // Greek small letter gamma, U+03B3 ISOgrk3
		HTMLEntities.put("delta"  , Character.valueOf('\u03b4'));      // Greek small letter delta, U+03B4 ISOgrk3
		HTMLEntities.put("epsilon", Character.valueOf('\u03b5'));         // Greek small letter epsilon, U+03B5 ISOgrk3
		HTMLEntities.put("zeta"   , Character.valueOf('\u03b6'));         // Greek small letter zeta, U+03B6 ISOgrk3
		HTMLEntities.put("eta"    , Character.valueOf('\u03b7'));         // Greek small letter eta, U+03B7 ISOgrk3
		HTMLEntities.put("theta"  , Character.valueOf('\u03b8'));         // Greek small letter theta, U+03B8 ISOgrk3
		HTMLEntities.put("iota"   , Character.valueOf('\u03b9'));         // Greek small letter iota, U+03B9 ISOgrk3
		HTMLEntities.put("kappa"  , Character.valueOf('\u03ba'));         // Greek small letter kappa, U+03BA ISOgrk3
		HTMLEntities.put("lambda" , Character.valueOf('\u03bb'));         // Greek small letter lambda, U+03BB ISOgrk3
		HTMLEntities.put("mu"     , Character.valueOf('\u03bc'));         // Greek small letter mu, U+03BC ISOgrk3
		HTMLEntities.put("nu"     , Character.valueOf('\u03bd'));         // Greek small letter nu, U+03BD ISOgrk3
		HTMLEntities.put("xi"     , Character.valueOf('\u03be'));         // Greek small letter xi, U+03BE ISOgrk3
		HTMLEntities.put("omicron", Character.valueOf('\u03bf'));         // Greek small letter omicron, U+03BF NEW
		HTMLEntities.put("pi"     , Character.valueOf('\u03c0'));         // Greek small letter pi, U+03C0 ISOgrk3
		HTMLEntities.put("rho"    , Character.valueOf('\u03c1'));         // Greek small letter rho, U+03C1 ISOgrk3
		HTMLEntities.put("sigmaf" , Character.valueOf('\u03c2'));         // Greek small letter final sigma, U+03C2 ISOgrk3
		HTMLEntities.put("sigma"  , Character.valueOf('\u03c3'));         // Greek small letter sigma, U+03C3 ISOgrk3
		HTMLEntities.put("tau"    , Character.valueOf('\u03c4'));         // Greek small letter tau, U+03C4 ISOgrk3
		HTMLEntities.put("upsilon", Character.valueOf('\u03c5'));         // Greek small letter upsilon, U+03C5 ISOgrk3
		HTMLEntities.put("phi"    , Character.valueOf('\u03c6'));         // Greek small letter phi, U+03C6 ISOgrk3
		HTMLEntities.put("chi"    , Character.valueOf('\u03c7'));         // Greek small letter chi, U+03C7 ISOgrk3
		HTMLEntities.put("psi"    , Character.valueOf('\u03c8'));         // Greek small letter psi, U+03C8 ISOgrk3
		HTMLEntities.put("omega"  , Character.valueOf('\u03c9'));         // Greek small letter omega, U+03C9 ISOgrk3
		HTMLEntities.put("thetasym" , Character.valueOf('\u03d1'));    /* U+03D1 Greek small letter theta symbol NEW */
		HTMLEntities.put("upsih"  , Character.valueOf('\u03d2'));      /* U+03D2 Greek upsilon with hook symbol NEW */
		HTMLEntities.put("piv"    , Character.valueOf('\u03d6'));         // Greek pi symbol, U+03D6 ISOgrk3
		// bull and hellip replace their values from the 0x82-0x9f group.
		HTMLEntities.put("bull"   , Character.valueOf('\u2022'));         // Bullet = black small circle 
		HTMLEntities.put("hellip" , Character.valueOf('\u2026'));      // Horizontal ellipsis = three dot leader 
		HTMLEntities.put("prime"  , Character.valueOf('\u2032'));         // Prime = minutes = feet 
		HTMLEntities.put("Prime"  , Character.valueOf('\u2033'));         // Double prime = seconds = inches 
		HTMLEntities.put("oline"  , Character.valueOf('\u203e'));         // Overline = spacing overscore 
		HTMLEntities.put("frasl"  , Character.valueOf('\u2044'));         // Fraction slash 
		HTMLEntities.put("weierp" , Character.valueOf('\u2118'));         // Script capital P = power set = Weierstrass p 
		HTMLEntities.put("image"  , Character.valueOf('\u2111'));         // Blackletter capital I = imaginary part 
		HTMLEntities.put("real"   , Character.valueOf('\u211c'));         // Blackletter capital R = real part symbol 
		// Replaces the earlier "trade" value.
		HTMLEntities.put("trade"  , Character.valueOf('\u2122'));         // Trade mark sign 
		HTMLEntities.put("alefsym", Character.valueOf('\u2135'));      // Alef symbol = first transfinite cardinal 
		HTMLEntities.put("larr"   , Character.valueOf('\u2190'));      // Leftwards arrow 
		HTMLEntities.put("uarr"   , Character.valueOf('\u2191'));      // Upwards arrow 
		HTMLEntities.put("rarr"   , Character.valueOf('\u2192'));      // Rightwards arrow 
		HTMLEntities.put("darr"   , Character.valueOf('\u2193'));      // Downwards arrow 
		HTMLEntities.put("harr"   , Character.valueOf('\u2194'));      // Left right arrow 
		HTMLEntities.put("crarr"  , Character.valueOf('\u21b5'));      // Downwards arrow with corner leftwards = carriage return 
		HTMLEntities.put("lArr"   , Character.valueOf('\u21d0'));      // Leftwards double arrow, U+21D0 ISOtech
		HTMLEntities.put("uArr"   , Character.valueOf('\u21d1'));         // Upwards double arrow, U+21D1 ISOamsa
		HTMLEntities.put("rArr"   , Character.valueOf('\u21d2'));         // Rightwards double arrow, U+21D2 ISOtech
		HTMLEntities.put("dArr"   , Character.valueOf('\u21d3'));      // Downwards double arrow, U+21D3 ISOamsa
		HTMLEntities.put("hArr"   , Character.valueOf('\u21d4'));         // Left right double arrow, U+21D4 ISOamsa
		HTMLEntities.put("forall" , Character.valueOf('\u2200'));         // For all, U+2200 ISOtech 
		HTMLEntities.put("part"   , Character.valueOf('\u2202'));         // Partial differential, U+2202 ISOtech 
		HTMLEntities.put("exist"  , Character.valueOf('\u2203'));         // There exists, U+2203 ISOtech 
		HTMLEntities.put("empty"  , Character.valueOf('\u2205'));      // Empty set = null set , U+2205 ISOamso
		HTMLEntities.put("nabla"  , Character.valueOf('\u2207'));         // Nabla = backward difference, U+2207 ISOtech
		HTMLEntities.put("isin"   , Character.valueOf('\u2208'));         // Element of, U+2208 ISOtech 
		HTMLEntities.put("notin"  , Character.valueOf('\u2209'));         // Not an element of, U+2209 ISOtech 
		HTMLEntities.put("ni"     , Character.valueOf('\u220b'));            // Contains as member, U+220B ISOtech 
		HTMLEntities.put("prod"   , Character.valueOf('\u220f'));         // N-ary product = product sign, U+220F ISOamsb 
		HTMLEntities.put("sum"    , Character.valueOf('\u2211'));         // N-ary summation, U+2211 ISOamsb 
		// Replaces the '-' put for "minus" at the top.
		HTMLEntities.put("minus"  , Character.valueOf('\u2212'));         // Minus sign, U+2212 ISOtech 
		HTMLEntities.put("lowast" , Character.valueOf('\u2217'));         // Asterisk operator, U+2217 ISOtech 
		HTMLEntities.put("radic"  , Character.valueOf('\u221a'));         // Square root = radical sign, U+221A ISOtech 
		HTMLEntities.put("prop"   , Character.valueOf('\u221d'));         // Proportional to, U+221D ISOtech 
		HTMLEntities.put("infin"  , Character.valueOf('\u221e'));         // Infinity, U+221E ISOtech 
		HTMLEntities.put("ang"    , Character.valueOf('\u2220'));         // Angle, U+2220 ISOamso
		HTMLEntities.put("and"    , Character.valueOf('\u2227'));         // Logical and = wedge, U+2227 ISOtech
		HTMLEntities.put("or"     , Character.valueOf('\u2228'));         // Logical or = vee, U+2228 ISOtech 
		HTMLEntities.put("cap"    , Character.valueOf('\u2229'));         // Intersection = cap, U+2229 ISOtech 
		HTMLEntities.put("cup"    , Character.valueOf('\u222a'));         // Union = cup, U+222A ISOtech 
		HTMLEntities.put("int"    , Character.valueOf('\u222b'));         // Integral, U+222B ISOtech 
		HTMLEntities.put("there4" , Character.valueOf('\u2234'));      // Therefore, U+2234 ISOtech 
		HTMLEntities.put("sim"    , Character.valueOf('\u223c'));         // Tilde operator = varies with = similar to, U+223C ISOtech 
		HTMLEntities.put("cong"   , Character.valueOf('\u2245'));         // Approximately equal to, U+2245 ISOtech 
		HTMLEntities.put("asymp"  , Character.valueOf('\u2248'));         // Almost equal to = asymptotic to, U+2248 ISOamsr
		HTMLEntities.put("ne"     , Character.valueOf('\u2260'));            // Not equal to, U+2260 ISOtech 
		HTMLEntities.put("equiv"  , Character.valueOf('\u2261'));         // Identical to; U+2261 ISOtech 
		HTMLEntities.put("le"     , Character.valueOf('\u2264'));            // Less-than or equal to, U+2264 ISOtech 
		HTMLEntities.put("ge"     , Character.valueOf('\u2265'));            // Greater-than or equal to, U+2265 ISOtech 
		HTMLEntities.put("sub"    , Character.valueOf('\u2282'));         // Subset of, U+2282 ISOtech 
		HTMLEntities.put("sup"    , Character.valueOf('\u2283'));         // Superset of, U+2283 ISOtech 
		HTMLEntities.put("nsub"   , Character.valueOf('\u2284'));         // Not a subset of, U+2284 ISOamsn 
		HTMLEntities.put("sube"   , Character.valueOf('\u2286'));         // Subset of or equal to, U+2286 ISOtech 
		HTMLEntities.put("supe"   , Character.valueOf('\u2287'));         // Superset of or equal to, U+2287 ISOtech 
		HTMLEntities.put("oplus"  , Character.valueOf('\u2295'));         // Circled plus = direct sum, U+2295 ISOamsb 
		HTMLEntities.put("otimes" , Character.valueOf('\u2297'));         // Circled times = vector product, U+2297 ISOamsb 
		HTMLEntities.put("perp"   , Character.valueOf('\u22a5'));         // Up tack = orthogonal to = perpendicular, U+22A5 ISOtech 
		HTMLEntities.put("sdot"   , Character.valueOf('\u22c5'));         // Dot operator, U+22C5 ISOamsb
		HTMLEntities.put("lceil"  , Character.valueOf('\u2308'));         // Left ceiling = APL upstile, U+2308 ISOamsc 
		HTMLEntities.put("rceil"  , Character.valueOf('\u2309'));         // Right ceiling, U+2309 ISOamsc 
		HTMLEntities.put("lfloor" , Character.valueOf('\u230a'));         // Left floor = APL downstile, U+230A ISOamsc 
		HTMLEntities.put("rfloor" , Character.valueOf('\u230b'));         // Right floor, U+230B ISOamsc 
		HTMLEntities.put("lang"   , Character.valueOf('\u2329'));         // Left-pointing angle bracket = bra, U+2329 ISOtech 
		HTMLEntities.put("rang"   , Character.valueOf('\u232a'));         // Right-pointing angle bracket = ket, U+232A ISOtech 
		HTMLEntities.put("loz"    , Character.valueOf('\u25ca'));         // Lozenge, U+25CA ISOpub 
		HTMLEntities.put("spades" , Character.valueOf('\u2660'));         // Black spade suit, U+2660 ISOpub 
		HTMLEntities.put("clubs"  , Character.valueOf('\u2663'));         // Black club suit = shamrock, U+2663 ISOpub 
		HTMLEntities.put("hearts" , Character.valueOf('\u2665'));         // Black heart suit = valentine, U+2665 ISOpub 
		HTMLEntities.put("diams"  , Character.valueOf('\u2666'));         // Black diamond suit, U+2666 ISOpub 
		// OElig, oelig, Scaron, scaron and Yuml were put in the 0x82-0x9f group. These later puts
		// win, so each of those names decodes to the value given here.
		HTMLEntities.put("OElig"  , Character.valueOf('\u0152'));         // Latin capital ligature OE, U+0152 ISOlat2
		HTMLEntities.put("oelig"  , Character.valueOf('\u0153'));         // Latin small ligature oe, U+0153 ISOlat2
		HTMLEntities.put("Scaron" , Character.valueOf('\u0160'));         // Latin capital letter S with caron, U+0160 ISOlat2
		HTMLEntities.put("scaron" , Character.valueOf('\u0161'));         // Latin small letter s with caron, U+0161 ISOlat2
		HTMLEntities.put("Yuml"   , Character.valueOf('\u0178'));         // Latin capital letter Y with diaeresis, U+0178 ISOlat2
		HTMLEntities.put("circ"   , Character.valueOf('\u02c6'));         // Modifier letter circumflex accent, U+02C6 ISOpub 
		HTMLEntities.put("tilde"  , Character.valueOf('\u02dc'));      // Small tilde, U+02DC ISOdia
		HTMLEntities.put("ensp"   , Character.valueOf('\u2002'));         // En space, U+2002 ISOpub 
		HTMLEntities.put("emsp"   , Character.valueOf('\u2003'));         // Em space, U+2003 ISOpub 
		HTMLEntities.put("thinsp" , Character.valueOf('\u2009'));      // Thin space, U+2009 ISOpub 
		HTMLEntities.put("zwnj"   , Character.valueOf('\u200c'));         // Zero width non-joiner, U+200C NEW RFC 2070
		HTMLEntities.put("zwj"    , Character.valueOf('\u200d'));         // Zero width joiner, U+200D NEW RFC 2070
		HTMLEntities.put("lrm"    , Character.valueOf('\u200e'));         // Left-to-right mark, U+200E NEW RFC 2070
		HTMLEntities.put("rlm"    , Character.valueOf('\u200f'));         // Right-to-left mark, U+200F NEW RFC 2070
		// ndash through rsaquo below also replace values from the 0x82-0x9f group, while their
		// aliases such as endash and emdash keep the old ones.
		HTMLEntities.put("ndash"  , Character.valueOf('\u2013'));         // En dash, U+2013 ISOpub 
		HTMLEntities.put("mdash"  , Character.valueOf('\u2014'));         // Em dash, U+2014 ISOpub 
		HTMLEntities.put("lsquo"  , Character.valueOf('\u2018'));         // Left single quotation mark, U+2018 ISOnum 
		HTMLEntities.put("rsquo"  , Character.valueOf('\u2019'));         // Right single quotation mark, U+2019 ISOnum 
		HTMLEntities.put("sbquo"  , Character.valueOf('\u201a'));      // Single low-9 quotation mark, U+201A NEW 
		HTMLEntities.put("ldquo"  , Character.valueOf('\u201c'));         // Left double quotation mark, U+201C ISOnum 
		HTMLEntities.put("rdquo"  , Character.valueOf('\u201d'));         // Right double quotation mark, U+201D ISOnum 
		HTMLEntities.put("bdquo"  , Character.valueOf('\u201e'));         // Double low-9 quotation mark, U+201E NEW 
		HTMLEntities.put("dagger" , Character.valueOf('\u2020'));      // Dagger, U+2020 ISOpub 
		HTMLEntities.put("Dagger" , Character.valueOf('\u2021'));         // Double dagger, U+2021 ISOpub 
		HTMLEntities.put("permil" , Character.valueOf('\u2030'));         // Per mille sign, U+2030 ISOtech 
		HTMLEntities.put("lsaquo" , Character.valueOf('\u2039'));      // Single left-pointing angle quotation mark, U+2039 ISO proposed
		HTMLEntities.put("rsaquo" , Character.valueOf('\u203a'));         // Single right-pointing angle quotation mark, U+203A ISO proposed
		HTMLEntities.put("euro"   , Character.valueOf('\u20ac'));         // Euro sign, U+20AC NEW
		
	}

}
