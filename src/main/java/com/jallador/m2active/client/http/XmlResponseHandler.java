package com.jallador.m2active.client.http;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayDeque;
import java.util.Deque;

import script.lua.runtime.vm.LuaTable;

/**
 * Reads an XML response into the Lua table that HttpRequestTask.writeLuaTableXml writes back: an
 * element is a table of its attributes, its child elements under their names (repeated ones as an
 * array) and its text under xmlelementvalue.
 */
public class XmlResponseHandler extends DefaultHandler {

	private final LuaTable result = new LuaTable();
	private final Deque<LuaTable> open = new ArrayDeque<LuaTable>();
	private final Deque<StringBuilder> texts = new ArrayDeque<StringBuilder>();

	public XmlResponseHandler() {
		open.push(result);
		texts.push(new StringBuilder());
	}

	public LuaTable getResult() {
		return result;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		LuaTable element = new LuaTable();
		for (int i = 0; i < attributes.getLength(); i++) {
			element.set(attributes.getQName(i), attributes.getValue(i));
		}
		LuaTable parent = open.peek();
		Object sibling = parent.get(qName);
		if (sibling == null) {
			parent.set(qName, element);
		} else {
			// Element tables have no numeric keys, so a table with key 1 is already an array.
			LuaTable array = (LuaTable) sibling;
			if (array.length() == 0) {
				array = new LuaTable();
				array.set(1.0, sibling);
				parent.set(qName, array);
			}
			array.set((double) (array.length() + 1), element);
		}
		open.push(element);
		texts.push(new StringBuilder());
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		texts.peek().append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String text = texts.pop().toString().trim();
		LuaTable element = open.pop();
		if (text.length() > 0) {
			element.set("xmlelementvalue", text);
		}
	}
}
