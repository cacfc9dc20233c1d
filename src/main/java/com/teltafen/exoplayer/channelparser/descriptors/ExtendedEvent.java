/*
 * Parses the body of an extended event descriptor, starting at the byte just after the tag and
 * length bytes that Descriptor.getDescriptor reads for tag 78. The body is read in order: a byte
 * holding the descriptor number and the last descriptor number, a 3-byte language code, a
 * length-prefixed list of items, and a length-prefixed text. The item list and the text are
 * clamped to the smaller of the declared length and the buffer size. printDescription prints the
 * fields, with each item nested one level deeper.
 */
package com.teltafen.exoplayer.channelparser.descriptors;

import com.teltafen.exoplayer.channelparser.LanguageCodes;

import java.util.ArrayList;

public class ExtendedEvent extends Descriptor
{
    // Fields defined for this descriptor
    public int descriptorNumber;        // 4bits
    public int lastDescriptorNumber;    // 4 bits
    public String languageCode;         // 24 bits
    public ArrayList<Item> items = new ArrayList<>();
    public String text = "";


    public ExtendedEvent(byte[] bytes, int offset, int descriptorLength)
    {
        // Call our parent constructor
        super(78, descriptorLength);

        // Parse data from passed in bytes
        int index = offset;

        // The high nibble is the descriptor number and the low nibble is the last number, so 0x31
        // gives 3 and 1.
        int value = bytes[index++] & 0xFF;
        descriptorNumber = (value>>4) & 0x0F;
        lastDescriptorNumber = value & 0x0F;

        byte[] languageArray = new byte[3];
        System.arraycopy(bytes, index, languageArray, 0, languageArray.length);
        languageCode = LanguageCodes.decodeBytes(languageArray);
        index += 3;

        // The descriptor may not extend past its declared length or the end of the buffer
        int end = Math.min(bytes.length, offset + descriptorLength);

        // Items
        int itemListLength = bytes[index++] & 0xFF;
        // A declared list length that runs past end is cut short, so index 10, length 20 and end
        // 25 give 25.
        int itemListEnd = Math.min(index + itemListLength, end);
        while (index < itemListEnd)
        {
            // Passing itemListEnd keeps each item's reads inside the list, so they cannot take
            // bytes from the text length or the text.
            Item item = new Item(bytes, index, itemListEnd);
            items.add(item);
            // itemLength counts both length bytes, and it is at least 1 because the description
            // length byte is always read, so the loop always advances.
            index += item.itemLength;
        }

        // Text
        int textLength = index < end ? Math.min(bytes[index++] & 0xFF, end - index) : 0;
        // textLength is 0 when the item list reached end, so text keeps its empty default.
        if(textLength > 0)
        {
            byte[] textArray = new byte[textLength];
            System.arraycopy(bytes, index, textArray, 0, textLength);
            text = LanguageCodes.decodeBytes(textArray);
            index += textLength;
        }
    }


    @Override
    public void printDescription(String prefix)
    {
        String newPrefix = prefix + "    ";

        System.out.println(prefix + "Extended Event Descriptor");
        System.out.println(newPrefix + "Descriptor Number:      " + descriptorNumber);
        System.out.println(newPrefix + "Last Descriptor Number: " + lastDescriptorNumber);
        System.out.println(newPrefix + "Language Code:          " + languageCode);

        for(Item i : items)
        {
            i.printDescription(newPrefix);
        }

        System.out.println(newPrefix + "Text:                   " + text);
    }



    public class Item
    {
        /**
         * This constructor bounds the item only by the end of the whole array.
         */
        public Item(byte[] bytes, int index)
        {
            this(bytes, index, bytes.length);
        }

        private Item(byte[] bytes, int index, int end)
        {
            int base = index;
            // The description is clamped to the bytes before end, so a length byte of 10 with 4
            // bytes left copies 4. Math.max keeps the length at zero or above.
            int descriptionLength = Math.min(bytes[index++] & 0xFF, Math.max(0, end - index));
            byte[] descriptionArray = new byte[descriptionLength];
            System.arraycopy(bytes, index, descriptionArray, 0, descriptionArray.length);
            itemDescription = LanguageCodes.decodeBytes(descriptionArray);
            index += descriptionLength;

            // If no byte is left for the item length, item keeps its empty value.
            int itemLength = index < end ? Math.min(bytes[index++] & 0xFF, end - index) : 0;
            byte[] itemArray = new byte[itemLength];
            System.arraycopy(bytes, index, itemArray, 0, itemArray.length);
            item = LanguageCodes.decodeBytes(itemArray);
            index += itemLength;

            // This is the number of bytes consumed, so a 5-byte description and a 3-byte item give
            // 1+5+1+3 = 10.
            this.itemLength = index - base;
        }

        void printDescription(String prefix)
        {
            String newPrefix = prefix + "    ";
            System.out.println(prefix + "Item");
            System.out.println(newPrefix + "Item Name: " + item);
            System.out.println(newPrefix + "Item Description: " + itemDescription);
        }


        String itemDescription = "";
        String item = "";
        int itemLength;
    }
}
