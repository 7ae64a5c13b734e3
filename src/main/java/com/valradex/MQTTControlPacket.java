/*
 * Common builder for outgoing MQTT packets, with helpers for reading incoming ones. A packet is
 * held as a header value plus variableHeader and payload strings in which each char carries one
 * byte value from 0 to 255. Subclasses set the header and call the append methods, then getBytes
 * adds the remaining-length field and encodes with ISO-8859-1, so each char becomes the same byte.
 * getLen and getLenSize decode the remaining length of received packets, and the packet identifier
 * is one static counter shared by all packets.
 */
package com.valradex;

import java.nio.charset.StandardCharsets;

public class MQTTControlPacket {
    private int header;
    private String variableHeader;
    private String payload;
    
    private static int packetIdentifier = 1;

    
    public MQTTControlPacket(){
    }
    
    public final void resetVariableHeader(){
        this.variableHeader = "";
    }
    
    public final void resetPayload(){
        this.payload = "";
    }
    
    /**
     * Masking turns a negative byte into the range 0 to 255, so -32 becomes 224 (0xE0).
     */
    public final void setControlPacketTypeAndFlags(byte value){
        this.header = value & 0xFF;
    }
    
    public final void appendToVariableHeaderWithLength(String text){
        if (null == this.variableHeader){
            this.variableHeader = "";
        }     
                    
        this.variableHeader += lengthAndString(text);
    }
    
    public final void appendToVariableHeader(byte value){
        if (null == this.variableHeader){
            this.variableHeader = "";
        }
        
        final char valueChar = (char)(value & 0xFF);
        this.variableHeader += Character.toString(valueChar);
    }
    
    protected final void appendToVariableHeader(int value){
        if (null == this.variableHeader){
            this.variableHeader = "";
        }
        int lowByte;
        int highByte;
        lowByte = value & 0xFF;
        highByte = ((value >> 8) & 0xFF);
        // Writes the low 16 bits high byte first, so 300 gives 0x01 then 0x2C.
        this.variableHeader += Character.toString((char)highByte)+ (char)lowByte;
    }
    
    public final void appendToVariableHeader(String text){
        if (null == this.variableHeader){
            this.variableHeader = "";
        }
        
        this.variableHeader += text;
    }
    
    public final void appendToPayloadWithLength(String text){
        if (null == this.payload){
            this.payload = "";
        } 
            
        this.payload += lengthAndString(text);
    }
        
    public final void appendToPayload(String text){
        if (null == this.payload){
            this.payload = "";
        } 
            
        this.payload += text;
    }
    
    public final void appendToPayload(byte value){
        if (null == this.payload){
            this.payload = "";
        } 

        final char valueChar = (char)(value & 0xFF);
        this.payload += Character.toString(valueChar);
    }
    
    public final int getPacketIdentifier(){
        return (this.packetIdentifier & 0xFFFF);
    }
    
    /**
     * Fields still null become empty, so a packet with nothing appended, such as DISCONNECT, comes
     * out as just the header byte and a zero length byte.
     */
    public byte[] getBytes(){
        byte[] out;

        if (null == this.variableHeader){
            this.variableHeader = "";
        }
                    
        if (null == this.payload){
            this.payload = "";
        }        
        
        final char headerChar = (char)header;
        final String message = headerChar + getMessageLen() + this.variableHeader + this.payload;
        // Appended text must use only chars 0 to 255, because only those map one-to-one to
        // ISO-8859-1 bytes, which keeps the char count used by getMessageLen equal to the byte
        // count.
        out = message.getBytes(StandardCharsets.ISO_8859_1);
        return out;
    }
    
    public byte[] getPayloadBytes() throws MQTTException{
        byte[] out;

        if (null == this.payload){
            this.payload = "";
        }        
        
        out = this.payload.getBytes(StandardCharsets.ISO_8859_1);
        return out;
    }
    
    public byte[] getVariableHeaderBytes(){
        byte[] out;

        if (null == this.variableHeader){
            this.variableHeader = "";
        }        
        
        out = this.variableHeader.getBytes(StandardCharsets.ISO_8859_1);
        return out;
    }
        
    /**
     * Encodes the combined length of variable header and payload as the MQTT remaining length, 7
     * bits per byte, with 0x80 marking that another byte follows. For example, 200 gives 0xC8 (72
     * | 0x80) and then 0x01. A length of 268435456 or more matches no branch and yields the single
     * zero char set at the start.
     */
    public final String getMessageLen(){
        String out;

        if (null == this.variableHeader){
            this.variableHeader = "";
        }
                    
        if (null == this.payload){
            this.payload = "";
        }
               
        out = Character.toString('\0');
        char lenChar;
        int len = (this.variableHeader + this.payload).length();
            
        if (len < 128){
            lenChar = (char)len;
            out = Character.toString(lenChar);                
        } else if (len < 16384){
            lenChar = (char)((len & 0x7F) | 0x80);
            out = Character.toString(lenChar) +(char)((len >> 7) & 0x7F);                
        } else if (len < 2097152){
            lenChar = (char)((len & 0x7F) | 0x80);
            out = Character.toString(lenChar) + (char)((len >> 7) & 0x7F | 0x80) + (char)((len >> 14) & 0x7F);                                   
        } else if (len < 268435456){
            lenChar = (char)((len & 0x7F) | 0x80);
            out = Character.toString(lenChar) + (char)((len >> 7) & 0x7F | 0x80) + (char)((len >> 14) & 0x7F | 0x80) + (char)((len >> 21) & 0x7F);                   
        } 
                      
        return out;
    }
    
    /**
     * Prefixes text with its length as two big-endian bytes, so "MQTT" becomes 0x00 0x04 M Q T T.
     * Null text, or text of 65535 chars or more, yields only a zero length and the text is
     * dropped.
     */
    public final static String lengthAndString(String text){
        if ((null == text) || (text.length()) >= 65535){
            return Character.toString('\0')+'\0';
        }  
        return Character.toString((char)((text.length() >> 8) & 0xFF)) + (char)(text.length() & 0xFF) + text;     
    }
    
    /**
     * Counts from 1 to 65535 and then starts again at 1, since 0 is not a valid identifier.
     */
    public void increasePacketIdentifier(){
        // The field is static, so a call on any packet moves the shared counter; for example,
        // 65535 % 65535 + 1 = 1 and 1 % 65535 + 1 = 2.
        this.packetIdentifier = this.packetIdentifier % 0xFFFF + 1;
    }  
    
    /**
     * offset points at the fixed header byte, so the length starts at offset + 1; for example,
     * bytes 0xC8 0x01 give 72 + 1 * 128 = 200. The array must reach past the last length byte that
     * is read.
     */
    public final int getLen(byte[] controlPacketArray, int offset){
        int len;
        if ((0xFF & controlPacketArray[offset+1]) < 128){
                len =(0xFF & controlPacketArray[offset+1]);
        } else if ((0xFF & controlPacketArray[offset+2]) < 128){
            len =((0x7F & controlPacketArray[offset+1]) + ((0x7F & controlPacketArray[offset+2]) * 0x80)) ;
        } else if ((0xFF & controlPacketArray[offset+3]) < 128){
            len =((0x7F & controlPacketArray[offset+1]) + ((0x7F & controlPacketArray[offset+2]) << 7) + ((0x7F & controlPacketArray[offset+3]) << 14));
        } else {
            len =((0x7F & controlPacketArray[offset+1]) + ((0x7F &  controlPacketArray[offset+2]) << 7) + ((0x7F & controlPacketArray[offset+3]) << 14) + ((0x7F & controlPacketArray[offset+4]) << 21));
        }
        
        return len;
    }
    
    
    /**
     * Returns how many bytes the length field uses, from 1 to 4, so the variable header starts at
     * offset + 1 + size.
     */
    public final int getLenSize(byte[] controlPacketArray, int offset){
        int size;
        if ((0xFF & controlPacketArray[offset+1]) < 128){
                size =1;
        } else if ((0xFF & controlPacketArray[offset+2]) < 128){
            size =2;
        } else if ((0xFF & controlPacketArray[offset+3]) < 128){
            size =3;
        } else {
            size =4;
        }
        
        return (size);
    }
    
}
