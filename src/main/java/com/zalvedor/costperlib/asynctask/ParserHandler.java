/*
 * SAX handler that turns each element named by the given record name into a SearchResultData and
 * appends it to a list owned by the caller. startElement opens a record and remembers the current
 * child element. characters copies that element's trimmed text into the matching field, and
 * endElement closes the record and adds it to the list. The list is cleared when each document
 * starts, so it holds only the latest parse.
 */
package com.zalvedor.costperlib.asynctask;

import com.zalvedor.costperlib.utils.Logger;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ParserHandler extends DefaultHandler{
	private static final String TAG = "ParserHandler";
	
	private List<SearchResultData> mSearchResultDataList;
	/**
	 * Record being filled. It is null outside a record element, which makes characters ignore any
	 * text there.
	 */
	private SearchResultData mSearchResultData = null;
	
	private String DATA_NAME;
	/**
	 * Name of the element opened most recently; characters uses it to pick the field.
	 */
	private String mCurrentNodeCode;
	// an element's text so far: the parser may hand it over in several chunks
	private StringBuilder mCurrentText = new StringBuilder();

	public ParserHandler(List<SearchResultData> resultList, String code) {
		Logger.i(TAG,"ParserHandler Create");

		this.mSearchResultDataList = resultList;
		this.DATA_NAME = code;
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		// Clearing the shared list means that reusing it for another parse drops the earlier
		// records.
		mSearchResultDataList.clear();
		Logger.i(TAG, "ParserHandler startDocument");
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
			
		if (DATA_NAME.equals(qName)) {
			mSearchResultData = new SearchResultData();
		}
		
		if (mSearchResultData != null) {
			
		}
		
		mCurrentNodeCode = qName;
		// Each new element starts with an empty text buffer, so text from a previous sibling does
		// not leak in.
		mCurrentText.setLength(0);
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);

		if (DATA_NAME.equals(qName)) {
			Logger.i(TAG, mSearchResultData.toString());
			// Stored by reference, then nulled so the next record gets a fresh object.
			mSearchResultDataList.add(mSearchResultData);
			mSearchResultData = null;
		}
	}
	
	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		
		Logger.i(TAG, "ParserHandler endDocument. Size is : " + mSearchResultDataList.size());
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);

		if (ch != null && mSearchResultData != null) {
			// The whole text gathered so far is trimmed and reassigned on every chunk, so the last
			// chunk leaves the full value. For example, chunks "My" and " App" give "My" and then
			// "My App".
			String value = mCurrentText.append(ch, start, length).toString().trim();

			// Whitespace-only text, such as indentation between elements, never overwrites a
			// field.
			if (value.length() >= 1) {
				// Element names are matched case-sensitively, and names not listed here are
				// ignored.
				if (mCurrentNodeCode.equals("RNUM"))
					mSearchResultData.rnum = value;
				
				if (mCurrentNodeCode.equals("APP"))
					mSearchResultData.app = value;

				if (mCurrentNodeCode.equals("MODDATE"))
					mSearchResultData.moddate = value;

				if (mCurrentNodeCode.equals("IDX"))
					mSearchResultData.idx = value;

				if (mCurrentNodeCode.equals("DESCRIPT"))
					mSearchResultData.descript = value;

				if (mCurrentNodeCode.equals("PACKAGE"))
					mSearchResultData.package_name = value;

				if (mCurrentNodeCode.equals("CLICK"))
					mSearchResultData.click = value;

				if (mCurrentNodeCode.equals("PIC1"))
					mSearchResultData.pic1 = value;

				if (mCurrentNodeCode.equals("PIC2"))
					mSearchResultData.pic2 = value;

				if (mCurrentNodeCode.equals("PIC3"))
					mSearchResultData.pic3 = value;

				if (mCurrentNodeCode.equals("PIC4"))
					mSearchResultData.pic4 = value;

				if (mCurrentNodeCode.equals("PIC5"))
					mSearchResultData.pic5 = value;

				if (mCurrentNodeCode.equals("USED"))
					mSearchResultData.used = value;

				if (mCurrentNodeCode.equals("TYPE"))
					mSearchResultData.type = value;

				if (mCurrentNodeCode.equals("URL"))
					mSearchResultData.url = value;

				if (mCurrentNodeCode.equals("GOAL"))
					mSearchResultData.goal = value;

				if (mCurrentNodeCode.equals("AMOUNT"))
					mSearchResultData.amount = value;

				if (mCurrentNodeCode.equals("TITLE"))
					mSearchResultData.title = value;

				if (mCurrentNodeCode.equals("ACID"))
					mSearchResultData.acid = value;

				if (mCurrentNodeCode.equals("EXPOSE"))
					mSearchResultData.expose = value;

				if (mCurrentNodeCode.equals("REGDATE"))
					mSearchResultData.regdate = value;

				if (mCurrentNodeCode.equals("ENDDATE"))
					mSearchResultData.enddate = value;

				if (mCurrentNodeCode.equals("THUMB"))
					mSearchResultData.thumb = value;

				if (mCurrentNodeCode.equals("STRDATE"))
					mSearchResultData.strdate = value;
			}
		}
	}
}
