// Stand-in for the dexlib 1.x API (org.jf.dexlib) over dexlib2: the kinds of items an instruction refers to.
package org.jf.dexlib;

public enum ItemType {
	TYPE_STRING_ID_ITEM, TYPE_TYPE_ID_ITEM, TYPE_PROTO_ID_ITEM, TYPE_FIELD_ID_ITEM, TYPE_METHOD_ID_ITEM,
	// dex 038+ references (invoke-custom, const-method-handle)
	TYPE_CALL_SITE_ID_ITEM, TYPE_METHOD_HANDLE_ITEM,
	// odexed instructions carry a vtable or inline index instead of an id
	TYPE_ODEX_INDEX
}
