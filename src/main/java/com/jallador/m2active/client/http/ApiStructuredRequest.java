package com.jallador.m2active.client.http;

import java.util.ArrayList;

import script.lua.runtime.vm.LuaTable;

/**
 * A request with a body, POSTed unless set otherwise. Body types: 0 a Lua table as JSON, 1 a
 * string, 2 a Lua table as XML, 3 form fields, 4 multipart form fields.
 */
public class ApiStructuredRequest extends ApiRequest {

	private int bodyType = 0;
	private LuaTable luaBody;
	private String stringBody;
	private String contentType;
	private final ArrayList<Parameter> formFields = new ArrayList<Parameter>();

	public ApiStructuredRequest(String url) {
		super(url);
		method = "POST";
	}

	public int getBodyType() {
		return bodyType;
	}

	public void setBodyType(int bodyType) {
		this.bodyType = bodyType;
	}

	public LuaTable getLuaBody() {
		return luaBody;
	}

	public void setBody(LuaTable body) {
		luaBody = body;
	}

	public String getStringBody() {
		return stringBody;
	}

	/** A string body is sent as written. */
	public void setBody(String body) {
		stringBody = body;
		bodyType = 1;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void addFormField(Parameter field) {
		formFields.add(field);
	}

	public ArrayList getFormFields() {
		return formFields;
	}
}
