package com.brimelia.util.url;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Set;

/**
 * Describe an URL template to build a coordinated URL with its params.
 */
public final class UrlDefinition {
	
	/**
	 * Nature differentiates un-editable params form editable ones.
	 * REQUIRED are editable and required to be defined before use the UrlDefinition.
	 * OPTIONAL are editable and optional to be defined.
	 * FIXED are constant included in the URL.
	 * ADDED are created or deleted by the user.
	 */
	protected enum Nature {
		FIXED,
		REQUIRED,
		OPTIONAL,
		ADDED
	}
	
	private String mBase;
	/**
	 * Keyed by param name. Defining the same name again replaces the earlier param, including its
	 * nature.
	 */
	private Hashtable<String, Param> mParams;
	
	public UrlDefinition(String base) {
		mBase = base;
		mParams = new Hashtable<String, Param>();
	}
	
	/**
	 * Base is the URL part before '?'.
	 */
	public String getBase() {
		return mBase;
	}
	
	/**
	 * Get a defined param.
	 */
	protected Param getParam(String name) {
		return mParams.get(name);
	}
	
	/**
	 * Get a table containing all the param.
	 */
	protected Hashtable<String, Param> getParams() {
		return mParams;
	}
	
	/**
	 * Returns param names as a set.
	 */
	public Set<String> paramNames() {
		return mParams.keySet();
	}
	
	/**
	 * Get a param value.
	 */
	public Object get(String name) {
		Param param = mParams.get(name);
		// Returns null both for an unknown name and for a defined param that has no value yet.
		return param==null? null : param.mValue;
	}

	/**
	 * Allows to set an un editable param, which cannot be set from the URL, using this UrlDefinition class.
	 */
	public UrlDefinition fix(String name, Object value) {
		// Checked here because Param(Object) takes the type from value.getClass().
		if(value==null)throw new UrlException(mBase, "Param <"+name+"> value must not be null");
		mParams.put(name, new Param(value));
		return this;
	}
	
	/**
	 * Explicitly define an editable param with the type specified as the arguments.
	 */
	public UrlDefinition def(String name, Class<?> type) {
		try {
			mParams.put(name, new Param(Nature.REQUIRED, type, false));
		} catch (ClassNotFoundException e) {/* unreachable code */}
		return this;
	}

	public UrlDefinition defBoolean(String name) {
		return def(name, Boolean.class);
	}

	public UrlDefinition defInt(String name) {
		return def(name, Integer.class);
	}

	public UrlDefinition defLong(String name) {
		return def(name, Long.class);
	}

	public UrlDefinition defFloat(String name) {
		return def(name, Float.class);
	}

	public UrlDefinition defDouble(String name) {
		return def(name, Double.class);
	}

	public UrlDefinition defString(String name) {
		return def(name, String.class);
	}

	public UrlDefinition defEncodedString(String name) {
		mParams.put(name, new StringParam(Nature.REQUIRED, true));
		return this;
	}

	public<T> UrlDefinition defChoice(String name, T... choice) {
		// ChoiceParam takes its type from the first choice, so an empty list is rejected.
		if(choice==null || choice.length<1)throw new UrlException(mBase, "Param <"+name+"> possible values must not be empty");
		try {
			mParams.put(name, new ChoiceParam(Nature.REQUIRED, choice, false));
		} catch (ClassNotFoundException e) {/* unreachable code */}
		return this;
	}

	// arrays
	
	/**
	 * Explicitly define an editable array of param with the type specified as the arguments.
	 */
	public UrlDefinition defArray(String name, Class<?> type) {
		try {
			mParams.put(name, new Param(Nature.REQUIRED, type, true));
			return this;
		} catch (ClassNotFoundException e) {
			// Array types are looked up by class name, so a lookup failure is rethrown as
			// UrlException.
			throw new UrlException(mBase, "Param <"+name+"> array type not found: "+e);
		}
	}

	public UrlDefinition defBooleanArray(String name) {
		return defArray(name, Boolean.class);
	}

	public UrlDefinition defIntArray(String name) {
		return defArray(name, Integer.class);
	}

	public UrlDefinition defLongArray(String name) {
		return defArray(name, Long.class);
	}

	public UrlDefinition defFloatArray(String name) {
		return defArray(name, Float.class);
	}

	public UrlDefinition defDoubleArray(String name) {
		return defArray(name, Double.class);
	}

	public UrlDefinition defStringArray(String name) {
		return defArray(name, String.class);
	}
	
	public<T> UrlDefinition defArray(String name, T... choice) {
		if(choice==null || choice.length<1)throw new UrlException(mBase, "Param <"+name+"> possible values must not be empty");
		try {
			mParams.put(name, new ChoiceParam(Nature.REQUIRED, choice, true));
			return this;
		} catch (ClassNotFoundException e) {
			throw new UrlException(mBase, "Param <"+name+"> array type not found: "+e);
		}
	}

	// optionnal params

	/**
	 * Explicitly define an editable param with the type specified as the arguments.
	 */
	public UrlDefinition opt(String name, Class<?> type) {
		try {
			mParams.put(name, new Param(Nature.OPTIONAL, type, false));
		} catch (ClassNotFoundException e) {/* unreachable code */}
		return this;
	}

	public UrlDefinition optBoolean(String name) {
		return opt(name, Boolean.class);
	}

	public UrlDefinition optInt(String name) {
		return opt(name, Integer.class);
	}

	public UrlDefinition optLong(String name) {
		return opt(name, Long.class);
	}

	public UrlDefinition optFloat(String name) {
		return opt(name, Float.class);
	}

	public UrlDefinition optDouble(String name) {
		return opt(name, Double.class);
	}

	public UrlDefinition optString(String name) {
		return opt(name, String.class);
	}

	public UrlDefinition optEncodedString(String name) {
		mParams.put(name, new StringParam(Nature.OPTIONAL, true));
		return this;
	}

	public<T> UrlDefinition optChoice(String name, T... choice) {
		if(choice==null || choice.length<1)throw new UrlException(mBase, "Param <"+name+"> possible values must not be empty");
		try {
			mParams.put(name, new ChoiceParam(Nature.OPTIONAL, choice, false));
			return this;
		} catch (ClassNotFoundException e) {
			throw new UrlException(mBase, "Param <"+name+"> array type not found: "+e);
		}
	}

	// optionnal arrays
	
	/**
	 * Explicitly define an editable array of param with the type specified as the arguments.
	 */
	public UrlDefinition optArray(String name, Class<?> type) {
		try {
			mParams.put(name, new Param(Nature.OPTIONAL, type, true));
			return this;
		} catch (ClassNotFoundException e) {
			throw new UrlException(mBase, "Param <"+name+"> array type not found: "+e);
		}
	}

	public UrlDefinition optBooleanArray(String name) {
		return optArray(name, Boolean.class);
	}

	public UrlDefinition optIntArray(String name) {
		return optArray(name, Integer.class);
	}

	public UrlDefinition optLongArray(String name) {
		return optArray(name, Long.class);
	}

	public UrlDefinition optFloatArray(String name) {
		return optArray(name, Float.class);
	}

	public UrlDefinition optDoubleArray(String name) {
		return optArray(name, Double.class);
	}

	public UrlDefinition optStringArray(String name) {
		return optArray(name, String.class);
	}

	public<T> UrlDefinition optArray(String name, T... choice) {
		if(choice==null || choice.length<1)throw new UrlException(mBase, "Param <"+name+"> possible values must not be empty");
		try {
			mParams.put(name, new ChoiceParam(Nature.OPTIONAL, choice, true));
			return this;
		} catch (ClassNotFoundException e) {
			throw new UrlException(mBase, "Param <"+name+"> array type not found: "+e);
		}
	}
	
	// static URL analyzer
	
	/**
	 * Parse the URL as an UrlInstance setting OPTIONNAL params as defined. As UrlDefinition is not
	 * provided, you cannot add or delete the params you'll get from parsing the URL.
	 */
	public static UrlInstance parse(String url) {
		
		UrlInstance instance;
		// Without '?', the whole string is the base and the instance has no params.
		int questionMark = url.indexOf('?');
		
		if( questionMark == -1 ) {
			instance = new UrlInstance(new UrlDefinition(url));
			
		} else {
			UrlDefinition definition = new UrlDefinition(url.substring(0, questionMark));
			
			String query = url.substring(questionMark+1);
			
			// Pieces without '=' are skipped, and a repeated name keeps its last value.
			String[] params = query.split("&");
			// Only a query made entirely of '&' splits into no pieces.
			if( params.length == 0 ) {
				instance = new UrlInstance(definition);
			} else {
				Hashtable<String, Object> values = new Hashtable<String, Object>();
				int equal;
				for( String param : params ) {
					// WARNING : WORKS ONLY IF VALUES ARE ENCODED
					equal = param.indexOf('=');
					if( equal != -1 ) {
						String pname = param.substring(0, equal);
						String pvalue = param.substring(equal+1);
						// A comma marks an array value, and each part is typed on its own.
						if( pvalue.indexOf(',') != -1 ) {
							String[] parts = pvalue.split(",");
							Object[] typedParts = new Object[parts.length];
							Class<?> commonType = null;
							Class<?> partType;
							for( int i = 0; i < parts.length; i++ ) {
								typedParts[i] = getTypedParamValue(parts[i]);
								partType = typedParts[i].getClass();
								// Parts of one type keep it, so "1,2" gives Integer[]. Mixed
								// parts, such as "1,true", widen the element type to Object.
								if( commonType == null ) commonType = partType;
								else if ( commonType != partType ) {
									commonType = Object.class;
								}
							}
							// Only reached when the value is nothing but commas, which splits into
							// no parts.
							if( commonType == null ) {
								throw new UrlException(url, "Param <"+pname+"> cannot be parsed: "+pvalue);
							}
							// The array is created with the common element type so that it matches
							// the param type built below.
							Object[] typedArray = (Object[]) Array.newInstance( commonType, typedParts.length );
							for( int i = 0; i < typedParts.length; i++ ) {
								typedArray[i] = typedParts[i];
							}
							
							try {
								// Parsed params are OPTIONAL, with their types inferred from the
								// values.
								definition.mParams.put( pname, new Param( Nature.OPTIONAL, commonType, true, typedArray ) );
								values.put( pname, typedArray );
							} catch( ClassNotFoundException e ) {/* unreachable code */}
						} else {
							Object pval = getTypedParamValue(pvalue);
							try {
								definition.mParams.put( pname, new Param( Nature.OPTIONAL, pval.getClass(), false, pval ) );
								values.put( pname, pval );
							} catch( ClassNotFoundException e ) {/* unreachable code */}
						}
					}
				}
				
				instance = new UrlInstance(definition);
				for( String pname: values.keySet() ) {
					if( instance.has( pname ) ) instance.set( pname, values.get( pname ) );
				}
			}
		}
		
		return instance;
	}
	
	/**
	 * Tries boolean, int, long, float, double, then falls back to the string. Examples: "42" gives
	 * Integer, "3000000000" gives Long, "1.5" gives Float, "abc" gives String. Only lowercase
	 * "true" and "false" become booleans.
	 */
	private static Object getTypedParamValue( String pvalue ) {
		Object pval;
		try {
			if( pvalue.equals("true") ) {
				pval = Boolean.TRUE;
			} else if( pvalue.equals("false") ) {
				pval = Boolean.FALSE;
			} else  {
				pval = Integer.parseInt( pvalue );
			}
		} catch( NumberFormatException e ) {
			try {
				pval = Long.parseLong(pvalue);
			} catch( NumberFormatException ee ) {
				try {
					pval = Float.parseFloat(pvalue);
				} catch( NumberFormatException eee ) {
					try {
						pval = Double.parseDouble(pvalue);
					} catch( NumberFormatException eeee ) {
						pval = pvalue;
					}
				}
			}
		}
		return pval;
	}
	
	// for inner work
	
	protected static class Param {
		Class<?> mType;
		Nature mNature;
		Object mValue;
		
		/**
		 * Creates a constant Param.
		 */
		public Param(Object value) {
			// The value must be non-null, because its runtime class becomes the param type.
			this(Nature.FIXED, value, value.getClass());
		}
		
		/**
		 * Creates a Param of a class type passed as an argument to be defined before being used.
		 */
		public Param(Nature nature, Class<?> type, boolean array) throws ClassNotFoundException {
			this(nature, null, array? getArrayType(type) : type);
		}

		/**
		 * Creates a Param of a class type passed as an argument to be defined before being used.
		 */
		public Param(Nature nature, Class<?> type, boolean array, Object value) throws ClassNotFoundException {
			this(nature, value, array? getArrayType(type) : type);
		}

		/**
		 * Creates a Param of a class type deduced from his value.
		 */
		public Param(Nature nature, Object value) {
			// The value must be non-null, because its runtime class becomes the param type.
			this(nature, value, value.getClass());
		}

		/**
		 * Creates a Param of a class type passed as an argument, which is defined by default in the method.
		 */
		Param(Nature nature, Object value, Class<?> type) {
			mNature = nature;
			mValue = value;
			mType = type;
		}
		
		public boolean isEncoded() {
			boolean encoded = false;
			// Only String values are tested; values of any other type are reported as not encoded.
			if(mValue!=null && mValue instanceof String) {
				String value = (String) mValue;
				encoded = UrlDefinition.isEncoded(value);
			}
			return encoded;
		}
		
		public void setValue(Object value) {
			mValue = value;
		}
		
		private static Class<?> getArrayType(Class<?> componentType) throws ClassNotFoundException {
			// For example, String gives "[Ljava.lang.String;", which is String[].class. This form
			// only works for reference component types.
			return Class.forName("[L" + componentType.getName() + ";");
		}
		
		@Override
		protected Param clone() throws CloneNotSupportedException {
			// The new param holds the same value reference, so the value object itself is shared.
			return new Param(mNature, mValue, mType);
		}
	}
	
	protected static class ChoiceParam extends Param {
		Object[] mChoice;
		
		/**
		 * Creates a Param whose type is the one of the first possible value.
		 */
		public ChoiceParam(Nature nature, Object[] choice, boolean array) throws ClassNotFoundException {
			// Callers must pass at least one choice, and choice[0] must be non-null.
			super(nature, choice[0].getClass(), array);
			mChoice = choice;
		}

		ChoiceParam(Nature nature, Object value, Class<?> type, Object[] choice) {
			super(nature, value, type);
			mChoice = choice;
		}
		
		@Override
		protected Param clone() throws CloneNotSupportedException {
			// The choices array is shared with the copy, not duplicated.
			return new ChoiceParam(mNature, mValue, mType, mChoice);
		}
	}
	
	protected static class StringParam extends Param {
		boolean mEncoded;
		
		/**
		 * Creates a String Param without value.
		 */
		public StringParam(Nature nature, boolean encoded) {
			super(nature, null, String.class);
			mEncoded = encoded;
		}

		StringParam(Nature nature, Object value, Class<?> type, boolean encoded) {
			super(nature, value, type);
			mEncoded = encoded;
		}
		
		@Override
		public boolean isEncoded() {
			// Reports the flag given at definition time, not a test of the current value.
			return mEncoded;
		}
		
		@Override
		public void setValue(Object value) {
			// Every value is URL-encoded as UTF-8 when set, so "a b" is stored as "a+b". A
			// non-String value fails this cast.
			String stringValue = (String) value;
			try {
				String encodedValue = URLEncoder.encode(stringValue, "utf-8");
				super.setValue(encodedValue);
			} catch (UnsupportedEncodingException e) {
				// If UTF-8 is unavailable, the raw string is stored.
				super.setValue(stringValue);
			}
		}
		
		@Override
		protected Param clone() throws CloneNotSupportedException {
			return new StringParam(mNature, mValue, mType, mEncoded);
		}
	}
	
	// STATIC utils
	
	static boolean isEncoded(String data) {
		boolean encoded = false;
		try {
			String decodedValue = URLDecoder.decode(data, "utf-8");
			if(!decodedValue.equals(data)) {
				encoded = true;
			}
		} catch (UnsupportedEncodingException e) {
			// unreachable code
		} catch (IllegalArgumentException e) {
			// a '%' without two hex digits after it: not encoded
		}
		return encoded;
	}
	
	/**
	 * Builds a string describing the UrlDefinition and its params.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(mBase).append('\n');
		Nature nature;
		Param param;
		// Hashtable gives no defined order, so param lines appear in arbitrary order.
		for(String name : mParams.keySet()) {
			sb.append('\t');
			param = mParams.get(name);
			nature = param.mNature;
			// The marker shows the nature: '-' fixed, '!' required, '?' optional, ' ' added. For
			// example: "\t!s2 : String".
			if(nature==Nature.FIXED) {
				sb.append('-');
			} else if(nature==Nature.REQUIRED) {
				sb.append('!');
			} else if(nature==Nature.OPTIONAL) {
				sb.append('?');
			} else {
				sb.append(' ');
			}
			sb.append(name);
			if(param.mType.isArray()) {
				sb.append("[]");
			}
			if(nature==Nature.FIXED) {
				// Fixed params print their value; the others print their choices or their type
				// name.
				sb.append(" = ").append(param.mValue);
			} else {
				sb.append(" : ");
				if(param instanceof ChoiceParam) {
					ChoiceParam choiceParam = (ChoiceParam) param;
					sb.append("{ ");
					for(Object choice : choiceParam.mChoice) {
						sb.append(choice).append(' ');
					}
					sb.append('}');
				} else {
					sb.append(param.mType.getSimpleName());
				}
			}
			sb.append('\n');
		}
		return sb.toString();
	}
}
