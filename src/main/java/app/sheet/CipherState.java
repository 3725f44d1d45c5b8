/*
 * Holds the state of one stream encryption of records. It is set up either for reading, from
 * stored FILEPASS data and a password check, or for writing, from a password, in which case it
 * also builds that data. m_eCipher picks the scheme: 1 wraps a RotatingCipher over a
 * password-derived key stream, and 2 derives an MD5 key from the password and a 16-byte salt and
 * rekeys the stream through resetBlock every MAX_BLOCK_LEN bytes. encrypt, decrypt and cycle count
 * blockOffset within the current block so that rekeying falls on the block boundary, and
 * nextRecord keeps the key stream in step between records.
 */
package app.sheet;

import app.crypto.HashUtil;
import com.selnotia.docprops.RC4Cipher;
import app.crypto.StreamCipher;
import sheet.core.CodePage;
import sheet.core.CopyContext;
import sheet.core.CopyableBase;
import sheet.core.EncryptionException;
import sheet.core.UnsupportedError;
import sheet.core.LocaleUtils;
import sheet.core.MutableText;
import sheet.core.ResettableCopyable;
import sheet.core.SharedContext;
import sheet.core.ValueComparable;

import java.security.SecureRandom;

public class CipherState extends CopyableBase implements StreamCipher, Cloneable
{
	byte[]		header;		// FILEPASS record data
	/**
	 * Set only once a password is accepted (reading) or by the writer constructor's switch, so
	 * encrypt, decrypt and cycle need it to be set first.
	 */
	StreamCipher	stream;
	HashUtil	hasher=new HashUtil();
	boolean		cycled=false;
	boolean     decrypting=false;
	boolean     encrypting=false;
	public String m_strPassword;
	/**
	 * 1 selects the rotating key-stream scheme and 2 the block-rekeyed one; for any other value
	 * nextRecord does nothing and resetBlock only clears blockOffset.
	 */
	public short		m_eCipher;


	static byte keyScratch[]=new byte[16];
	static byte scratch[]=new byte[16];
	final static int MAX_BLOCK_LEN=1024;

	byte derivedKey[]=new byte[16];
	/**
	 * Its first nine bytes are hashed per block: five bytes of derivedKey followed by
	 * blockCounter, which resetBlock writes little-endian into bytes 5 to 8.
	 */
	protected byte blockHeader[]=new byte[HashUtil.getArrayLen(9)];
	protected byte blockKey[]=new byte[16];
	int blockCounter;
	int blockOffset;

	private CipherState()
	{
	}

	/**
	 * Array contents are copied into this object's existing arrays; header is kept when x has
	 * none, and the stream becomes a clone of x's.
	 */
	@Override
	public void copy(ValueComparable x, CopyContext ctx)
	{
		CipherState ei = (CipherState)x;
		System.arraycopy(ei.derivedKey,0,derivedKey, 0, derivedKey.length);
		System.arraycopy(ei.blockHeader,0,blockHeader, 0, blockHeader.length);
		System.arraycopy(ei.blockKey,0,blockKey, 0, blockKey.length);
		blockCounter=ei.blockCounter;
		cycled=ei.cycled;
		decrypting=ei.decrypting;
		encrypting=ei.encrypting;
		m_strPassword=ei.m_strPassword;
		m_eCipher=ei.m_eCipher;
		if(ei.header!=null){
			header=new byte[ei.header.length];
			System.arraycopy(ei.header,0,header, 0, header.length);
		}
		stream=(StreamCipher)ei.stream.clone();
	}

	/**
	 * Reader setup: tries the fixed password first, then asks readOptions for one, and throws
	 * PasswordException if no password has been submitted after that.
	 */
	public CipherState(final SharedContext context, final int nFilePos, 
			final byte [] fp, final int nStart2, final int nLen2, ReadOptions readOptions) 
	throws EncryptionException, UnsupportedError
	{
		final boolean eTheWorld;
		final int nStart;
		final int nLen;
		ReadOptions.Password password;

		// Set when either the document's or the default locale matches the masked value; it only
		// blocks the 54-byte scheme below.
		eTheWorld=((context.getFormatLocale() & 0x3ff800)==430080) || 
			((LocaleUtils.getDefault() & 0x3ff800)==430080);
		// A six-byte record is read as its last four bytes, e.g. start 4 and length 6 become start
		// 6 and length 4.
		nStart=(nLen2!=6) ? nStart2 : nStart2+2;
		nLen=(nLen2!=6) ? nLen2 : nLen2-2;

		header=null;
		password=null;
		switch (nLen)
		{
		case 4:
			{
				// XOR encryption
				m_eCipher=1;
				password=new ReadOptions.Password()
				{
					@Override
					void checkPassword(String strPass) throws PasswordException
					{
						short key;  
						short hash; 
						CodePage fc;
						MutableText tp;
						byte[] bp;

						// Both values are little-endian, e.g. bytes 0x34,0x12 give 0x1234; the
						// password, converted to the context's code page, must reproduce both.
						key=(short)((fp[nStart+0]&0xFF)|
								((fp[nStart+1]&0xFF)<<8));
						hash=(short)((fp[nStart+2]&0xFF)|
								((fp[nStart+3]&0xFF)<<8));

						fc=LocaleUtils.getTextConverter(context);
						tp=new MutableText(strPass);
						bp=new byte[strPass.length()*2];
						int nLenBasedOnStrPass=fc.fromUnicode(bp, tp, 0, tp.m_nLength);
						
						if(hash==PasswordCrypto.encryptPassword(bp,nLenBasedOnStrPass,true) && key==PasswordCrypto.getKey(bp,nLenBasedOnStrPass))
						{
							byte[] keyStream;
							keyStream=PasswordCrypto.getKeyStream(key,bp,nLenBasedOnStrPass);
							stream=new RotatingCipher(keyStream, keyStream.length);
							resetBlock();
							
						} else
							throw new PasswordException();
					}
				};
			}
		break;
		case 54:
			{
				if (eTheWorld)
					throw new EncryptionException(EncryptionException.eEncryptionUnavailable);

				// RC4 encryption
				m_eCipher=2;
				password=new ReadOptions.Password()
				{
					@Override
					void checkPassword(String strPass) throws PasswordException
					{
						byte[] vc=new byte[16];
						byte[] enc=new byte[HashUtil.getArrayLen(16)];
						byte[] salt=new byte[16];

						// Layout after the first six bytes: salt at +6, enc at +22 and vc at +38,
						// 16 bytes each.
						System.arraycopy(fp,nStart+6,salt,0,16);
						System.arraycopy(fp,nStart+22,enc,0,16);
						System.arraycopy(fp,nStart+38,vc,0,16);

						byte[] strByte=new byte[HashUtil.getArrayLen(strPass.length()*2)];
						for(int i=0;i<strPass.length();i++)
						{
							char c=strPass.charAt(i);
							strByte[i*2]=(byte)c;
							strByte[i*2+1]=(byte)(c>>8);
						}
						byte[] newLayerHash=hasher.getMD5(  null,strByte,strPass.length()*2  );
						byte[]blockHash=new byte[HashUtil.getArrayLen(16*21)];
						// Fills 336 bytes as 16 runs of 21 bytes, five hash bytes then the salt; i
						// gains 5 inside the body and 16 in the loop header, so each pass covers
						// 21 bytes.
						for(int i=0;i<16*21;i+=16){
							System.arraycopy(newLayerHash, 0,blockHash, i, 5);
							i+=5;
							System.arraycopy(salt, 0,blockHash, i, 16);

						}
						hasher.getMD5(  derivedKey,blockHash,  16*21);
						System.arraycopy(derivedKey, 0,blockHeader, 0, 5);
						for(int k=5;k<9;k++)
							blockHeader[k]=0;

						stream=new RC4Cipher();
						blockCounter=0;
						resetBlock();
						// enc and vc are decrypted as one 32-byte run of block 0, and the password
						// is accepted only if the MD5 of the decrypted enc equals the decrypted
						// vc.
						decrypt(enc,0,16);
						decrypt(vc,0,16);
						byte[] hash2=hasher.getMD5(  null,enc,  16);
						for(int kt=0;kt<16;kt++){
						    if(vc[kt]!=hash2[kt])
						    	throw new PasswordException();
						}
						// The two decrypts already used 32 bytes of key stream, so this skip
						// leaves the stream at nFilePos+nLen in total.
						cycle(nFilePos+nLen-32);

					}
				};
				
			}
		break;
		default:
			throw new UnsupportedError(UnsupportedError.eEncryption);

		} // switch

		try
		{
			password.submitPassword("VelvetSweatshop");
		}
		catch (PasswordException x)
		{
			// give opportunity to user provide password
			readOptions.applyPassword("",password);
			if(password.getSubmittedPassword()==null)
			{
				throw new PasswordException(EncryptionException.eInvalidPassword);
			}
		}
		m_strPassword=password.getSubmittedPassword();
	}

	/**
	 * Writer setup: scheme 1 is forced below version 8 or when eTheWorld holds; otherwise eCipher
	 * is used, with 0 meaning 2. Any other value leaves stream and header null.
	 */
	public CipherState(SharedContext context, int nVersion, short eCipher, int nOffFP, String password)
	{
		CodePage fc;
		MutableText tp;
		boolean eTheWorld;
		short key;  
		short hash;
		


		eTheWorld=((context.getFormatLocale() & 0x3ff800)==430080) || 
			((LocaleUtils.getDefault() & 0x3ff800)==430080);
		if (eTheWorld || (nVersion<8))
			m_eCipher=1;
		else
		{
			m_eCipher=eCipher;
			
			// no cipher requested: pick one by version
			if (m_eCipher==0)
				m_eCipher=(nVersion>=8) ? (short)2 : (short)1;
		}
		

		switch (m_eCipher)
		{
		case 1:
			{
				int nHdr;

				fc=LocaleUtils.getTextConverter(context);
				tp=new MutableText(password);
				byte[] bp=new byte[password.length()*2];
				int nLenBasedOnStrPass=fc.fromUnicode(bp, tp, 0, tp.m_nLength);
				hash =PasswordCrypto.encryptPassword(bp,nLenBasedOnStrPass,true);
				key=PasswordCrypto.getKey(bp,nLenBasedOnStrPass);

				// set up header
				nHdr=0;
				// Version 8 and later get two leading zero bytes, which gives the six-byte form
				// the reader trims.
				if (nVersion>=8)
				{
					header=new byte[6];
					header[nHdr++]=0;
					header[nHdr++]=0;
				}
				else
					header=new byte[4];

				header[nHdr++]=(byte)(key);
				header[nHdr++]=(byte)(key >>> 8);

				header[nHdr++]=(byte)(hash);
				header[nHdr++]=(byte)(hash >>> 8);

				byte[] keyStream;
				keyStream=PasswordCrypto.getKeyStream(key,bp,nLenBasedOnStrPass);

				// init actual cipher
				stream=new RotatingCipher(keyStream, keyStream.length);
				resetBlock();

			}
		break;
		case 2:
			{
				stream=new RC4Cipher();
				header = new byte[54];
				// Layout: bytes 1,0,1,0,1,0, then the salt at 6, the MD5 of the password hash at
				// 22 and the MD5 of that at 38, 16 bytes each.
				header[0] = header[2] = header[4] = 0x01;
				header[1] = header[3] = header[5] = 0x00;

				byte[] strByte=new byte[HashUtil.getArrayLen(password.length()*2)];
				for(int i=0;i<password.length();i++){
					char c=password.charAt(i);
					strByte[i*2]=(byte)c;
					strByte[i*2+1]=(byte)(c>>8);
				}
				byte[] intermediate=new byte[HashUtil.getArrayLen(16)];
				byte[] passwordHash=hasher.getMD5(  null,strByte,  password.length()*2 );
				System.arraycopy(passwordHash,0,intermediate, 0, 16);

				byte[] secondHash=hasher.getMD5(null,intermediate,16);
				System.arraycopy(secondHash,0,intermediate, 0, 16);
				
				byte[] thirdHash=hasher.getMD5(null, intermediate,16);
				System.arraycopy(thirdHash,0,intermediate, 0, 16);
				//build the salt
				byte[] salt = new byte[16];
				// A new random salt per instance, so two writers given the same password produce
				// different headers and keys.
				new SecureRandom().nextBytes(salt);

				byte[]blockHash=new byte[HashUtil.getArrayLen(16*21)];
				for(int i=0;i<16*21;i+=16){
					// Same 336-byte layout as the reader's, so a reader given this password
					// derives the same key.
					System.arraycopy(passwordHash, 0,blockHash, i, 5);
					i+=5;
					System.arraycopy(salt, 0,blockHash, i, 16);

				}
				hasher.getMD5(  derivedKey,blockHash,  16*21);
				System.arraycopy(derivedKey, 0,blockHeader, 0, 5);
				for(int k=5;k<9;k++)
					blockHeader[k]=0;
				blockCounter=0;
				resetBlock();
				System.arraycopy(salt,0,header, 6, 16);
				System.arraycopy(secondHash,0,header, 22, 16);
				System.arraycopy(thirdHash,0,header, 38, 16);
				encrypt(header,22,54);
				// The header encryption advanced blockOffset by 32, so this matches the reader's
				// skip whenever nOffFP equals the reader's nFilePos.
				cycle(nOffFP+header.length-32);
					
				}
			break;//RC4Encrypter
		default:
			break;

		} // switch

		m_strPassword=password;
	}

	/**
	 * Copies the FILEPASS record data into target and returns its length.
	 */
	public int getFILEPASS(byte[] target, int iOffset)
	{
		System.arraycopy(header,0,target, iOffset, header.length);
		return header.length;
	}

	public void init(byte[] b, int offset)
	{
	}


	/**
	 * In scheme 2 each block key is the MD5 of blockHeader after the counter is written
	 * little-endian, e.g. counter 258 gives bytes 0x02,0x01,0,0; blockCounter is then incremented
	 * for the next block.
	 */
	protected void resetBlock()
	{
		blockOffset=0;
		switch (m_eCipher)
		{
		
		case 2:
				blockHeader[5]=(byte)blockCounter;
				blockHeader[6]=(byte)(blockCounter>>>8);
				blockHeader[7]=(byte)(blockCounter>>>16);
				blockHeader[8]=(byte)(blockCounter>>>24);
				
				hasher.getMD5(this.blockKey, blockHeader, 9);
			    stream.init(this.blockKey, 16);
				
				// next block counter
				blockCounter++;
				
			break;
		default:
			break;
		}
	}

	// advances the key stream, rekeying at each block boundary
	public void cycle(int iLength)
	{
		int eLengthRemained;
		// Example: blockOffset 1000 and iLength 50 cycle 24 bytes, rekey, and then cycle the other
		// 26, ending at blockOffset 26; landing exactly on 1024 also rekeys, leaving blockOffset
		// 0.
		while (blockOffset+iLength>=MAX_BLOCK_LEN) {
			eLengthRemained=MAX_BLOCK_LEN-blockOffset;
			stream.cycle(eLengthRemained);
			resetBlock();
			iLength=iLength-eLengthRemained;
		}
		stream.cycle(iLength);
		blockOffset+=iLength;
	}

	/**
	 * Scheme 1 seeks to iFilePos+iLength+4, e.g. 100 and 10 give 114; scheme 2 instead advances
	 * four bytes of key stream through cycle.
	 */
	public void nextRecord(int iFilePos, int iLength)
	{
		switch (m_eCipher)
		{
		case 1:
			{
				stream.seek(iFilePos+iLength+4);
			}
		break;
		case 2:
		{
			cycle(4);	
		}
		break;

		default:
			break;
		} 
	}


	public void encrypt(byte[] buffer, int offset, int length)
	{
		int eLengthRemained;
		while (blockOffset+(length-offset)>=MAX_BLOCK_LEN) {
			eLengthRemained=MAX_BLOCK_LEN-blockOffset+offset;
			stream.encrypt(buffer, offset, eLengthRemained);
			resetBlock();
			offset=eLengthRemained;
		}
		stream.encrypt(buffer, offset, length);
		blockOffset+=length-offset;
	}


	public void decrypt(byte[] buffer, int offset, int length)
	{
		int eLengthRemained;
		while (blockOffset+(length-offset)>=MAX_BLOCK_LEN) {
			eLengthRemained=MAX_BLOCK_LEN-blockOffset+offset;
			stream.decrypt(buffer, offset, eLengthRemained);
			resetBlock();
			offset=eLengthRemained;
		}
		
		stream.decrypt(buffer, offset, length);
		blockOffset+=length-offset;
		
	}

		
	public void seek(int iNewPos)
	{
	}

	public void reset()
	{
		blockCounter=0;
		resetBlock();
	}

	/**
	 * The private constructor leaves stream, header and the password unset until copy fills them.
	 */
	@Override
	public ResettableCopyable newInstance(CopyContext ctx)
	{
		return new CipherState();
	}
}
