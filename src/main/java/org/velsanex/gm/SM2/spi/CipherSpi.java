/*
 * Puts an elliptic-curve public-key cipher behind the JCA Cipher interface. engineInit checks the
 * mode and key and turns the key into a Bouncy Castle parameter. For encryption it also finds the
 * recipient point and has SM2Cipher draw the point C1. engineInit must run first, because it
 * creates the input buffer. The update calls only collect input, and doFinal does the whole job on
 * what was collected. Encryption emits 0x04, the X and Y of C1, then C2, then a 32-byte C3 from
 * Dofinal; decryption splits its input in that layout, rebuilds C3 and compares the two.
 */
package org.velsanex.gm.SM2.spi;

import com.android.org.bouncycastle.asn1.DERBitString;
import com.android.org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import com.android.org.bouncycastle.crypto.params.ECDomainParameters;
import com.android.org.bouncycastle.crypto.params.ECKeyParameters;
import com.android.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import com.android.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import com.android.org.bouncycastle.jcajce.provider.asymmetric.util.BaseCipherSpi;
import com.android.org.bouncycastle.math.ec.ECPoint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

import org.velsanex.gm.Pack;
import org.velsanex.gm.SM2.util.ECUtil;

public class CipherSpi extends BaseCipherSpi
{

    private AsymmetricKeyParameter keyParam=null;
    private SM2Cipher sm2Cipher=null;
    /**
     * This is the ephemeral point for the next encryption; in decryption it is overwritten with
     * the point read from the input.
     */
    private ECPoint c1=null;
    private ECPoint q=null;
    /**
     * q and random are kept from init so that each encrypting doFinal can draw a fresh C1 without
     * a new init.
     */
    private SecureRandom random=null;
    private int opMode;
    private ByteArrayOutputStream bout=null;

    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        // Wrap and unwrap modes are refused here, and engineWrap and engineUnwrap refuse as well.
        if (opmode!=Cipher.ENCRYPT_MODE && opmode!=Cipher.DECRYPT_MODE)
        {
            throw new InvalidKeyException("Only supports ENCRYPT_MODE|DECRYPT_MODE.");
        }
        // A key that is neither a JCA EC public key nor an EC private key is rejected, and so is
        // null.
        if (key==null || (!(key instanceof ECPublicKey)&&!(key instanceof ECPrivateKey))) {
            throw new InvalidKeyException("No useful Key.");
        }
        // Encryption accepts a public key or a private key; for a private key the public point is
        // derived below.
        if (opmode==Cipher.DECRYPT_MODE && key instanceof ECPublicKey){
            throw new InvalidKeyException("DECRYPT_MODE needs a Private Key.");
        }
        // One SM2Cipher lives for the whole object and is reused across inits.
        if (sm2Cipher == null){
            sm2Cipher = new SM2Cipher();
        }

        keyParam = key instanceof ECPublicKey?ECUtil.generatePublicKeyParameter((ECPublicKey) key) : ECUtil.generatePrivateKeyParameter((ECPrivateKey) key);
        if (opmode==Cipher.ENCRYPT_MODE){
            ECPoint q = null;
            if (keyParam.isPrivate()){
                ECDomainParameters edp=((ECKeyParameters) keyParam).getParameters();
                // If the private key carries an encoded public point, that point is decoded
                // instead of recomputed. A decoding failure is swallowed and leaves q null, so the
                // fallback below applies.
                if (key instanceof  SM2PrivateKey)
                {
                    DERBitString dps = ((SM2PrivateKey) key).getPubKey();
                    if (dps != null ){
                        try{
                            q = edp.getCurve().decodePoint(dps.getBytes());
                        }catch (RuntimeException e){}
                    }
                }
                if (null == q ){
                    // The public point is computed as G times the private scalar d.
                    q = edp.getG().multiply(((ECPrivateKeyParameters) keyParam).getD());
                }

            }else {
                q = ((ECPublicKeyParameters) keyParam).getQ();
            }
            // C1 is drawn at init time; each doFinal draws a new one for the next message.
            c1 = sm2Cipher.Init_enc(q,random);
            this.q = q;
            this.random = random;
        }
        opMode = opmode;
        // Resetting drops any input left from an earlier use, so a re-init always starts with an
        // empty buffer.
        if (bout==null){
            bout=new ByteArrayOutputStream();
        }else {
            bout.reset();
        }

    }

    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException
    {
        engineInit(opmode,key,random);
    }
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException
    {
        engineInit(opmode,key,random);
    }

    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
    {
        // Input whose offset or range falls outside the array is silently ignored rather than
        // rejected.
        if (input!=null && inputOffset>=0 && (inputOffset+inputLen)<=input.length)
            bout.write(input,inputOffset,inputLen);
        // This always returns null, because no output is produced before doFinal.
        return null;
    }

    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException
    {
        if (input!=null && inputOffset>=0 && (inputOffset+inputLen)<=input.length)
            bout.write(input,inputOffset,inputLen);
        // Nothing is produced until doFinal, so the output array is not written.
        return 0;
    }

    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException
    {
        if (input!=null && inputOffset>=0 && (inputOffset+inputLen)<=input.length)
            bout.write(input,inputOffset,inputLen);
        // When nothing was collected the result is null rather than an exception; the int overload
        // turns that into 0 bytes written.
        if (bout.size()==0) return null;
        // C3 is 32 bytes in both directions.
        byte[] c3=new byte[32];
        byte[] tmp= bout.toByteArray();
        // doFinal leaves the cipher as init left it, so the next message starts empty.
        bout.reset();
        if (opMode == Cipher.ENCRYPT_MODE) {
            // The same array handed to Encrypt is what gets written out as C2, so C2 is as long as
            // the plaintext.
            byte[] c2 = tmp;
            sm2Cipher.Encrypt(c2);
            sm2Cipher.Dofinal(c3);
            byte[] c1x=Pack.BNto32Bytes(c1.getX().toBigInteger());
            byte[] c1y=Pack.BNto32Bytes(c1.getY().toBigInteger());
            ByteArrayOutputStream breso=new ByteArrayOutputStream(1+c2.length+c1x.length+c1y.length+c3.length);
            byte[] res=null;
            // 0x04 marks an uncompressed point, so with 32-byte coordinates the first 65 bytes
            // form an encoding that decodePoint can read on decryption. For example, 10 bytes of
            // plaintext give 1 + 32 + 32 + 10 + 32 = 107 bytes.
            breso.write(0x04);
            try {
                breso.write(c1x);
                breso.write(c1y);
                breso.write(c2);
                breso.write(c3);
                res = breso.toByteArray();
                breso.close();
            }catch (IOException e){}
            // A new C1 is drawn for the next message, so two doFinal calls after one init do not
            // reuse the same point.
            c1 = sm2Cipher.Init_enc(q,random);
            return res;
        } else {

            // 98 bytes is the smallest accepted input: 65 for C1, 32 for C3 and at least one byte
            // of C2.
            if (tmp[0] != 0x04 || tmp.length < 98) {
                throw new IllegalBlockSizeException("Invalid data.");
            }
            ByteArrayInputStream bins = new ByteArrayInputStream(tmp);
            byte[] c1bytes = new byte[65];
            // C2 is whatever remains, so a 107-byte input gives 107 - 32 - 65 = 10 bytes.
            byte[] c2 = new byte[tmp.length-32-65];
            try {
                // The reads fill the arrays in order: C1, then C2, then C3.
                bins.read(c1bytes);
                bins.read(c2);
                bins.read(c3);
                bins.close();
                // A malformed point makes decodePoint throw a RuntimeException, which is reported
                // as BadPaddingException. The IllegalBlockSizeException from the infinity check is
                // a checked exception, so it passes through that catch unchanged.
                c1 = ((ECKeyParameters) keyParam).getParameters().getCurve().decodePoint(c1bytes);
                if (c1.isInfinity()){
                    throw new IllegalBlockSizeException("ECPoint is Infinity.");
                }
            } catch (IOException e) {

            }catch (RuntimeException e){
                throw new BadPaddingException("Invalid data.");
            }
            // Init_dec takes the private scalar together with the received C1.
            sm2Cipher.Init_dec(((ECPrivateKeyParameters) keyParam).getD(), c1);
            sm2Cipher.Decrypt(c2);
            byte[] bu=new byte[32];
            sm2Cipher.Dofinal(bu);
            // The plaintext is returned only if the recomputed 32-byte value matches C3; otherwise
            // the call throws.
            if(Arrays.equals(bu, c3)) {
                return c2;
            }else {
                throw new IllegalBlockSizeException("Decrypt Error.");
            }
        }
    }
    /**
     * For decryption this estimate is 194 bytes above the real result, because decryption removes
     * 97 bytes instead of adding them.
     */
    protected int engineGetOutputSize(int inputLen)
    {
        // Sized for encryption: 65 bytes of C1 plus 32 of C3 on top of the buffered and given
        // input.
        return  bout.size()+inputLen+32+65;
    }

    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
    {
        // The whole operation runs before the space check. A too-small output array therefore
        // still consumes the buffered input and, when encrypting, replaces C1.
        byte[] res = engineDoFinal(input,inputOffset,inputLen);
        if (res==null) return 0;
        if (output.length - outputOffset<res.length) throw new ShortBufferException("Output Length:"+res.length);

        System.arraycopy(res,0,output,outputOffset,res.length);
        return res.length;
    }

    protected byte[] engineWrap(Key key)  throws IllegalBlockSizeException, InvalidKeyException
    {
        throw new InvalidKeyException("Unsupported.");
    }

    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException
    {
        throw new InvalidKeyException("Unsupported.");
    }

    /**
     * This subclass adds nothing and exposes the same cipher under a nested class name.
     */
    public static class SM2
            extends CipherSpi
    {
    }

}
