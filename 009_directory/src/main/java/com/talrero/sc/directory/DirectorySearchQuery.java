/*
 * Holds a directory search request (a keyword, a result limit and field/value refinement pairs)
 * and renders it as a JSON object string through toJson, which escapes every string value with
 * escapeJson.
 */
package com.talrero.sc.directory;

public class DirectorySearchQuery
{
	private String keywordQuery;
	private int maxResults = -1;
	private RefineQueryField[] refineQueryFields;

	/**
	 * Immutable name/value pair: both parts are set once in the constructor and have getters only.
	 */
	public static class RefineQueryField
	{
		public RefineQueryField(String fieldName, String fieldValue)
		{
			this.fieldName = fieldName;
			this.fieldValue = fieldValue;
		}

		private String fieldName;
		private String fieldValue;

		public String getFieldName()
		{
			return fieldName;
		}

		public String getFieldValue()
		{
			return fieldValue;
		}
	}

	public DirectorySearchQuery(String keywordQuery, int maxResults, RefineQueryField[] refineQueryFields)
	{
		this.keywordQuery = keywordQuery;
		this.maxResults = maxResults;
		this.refineQueryFields = refineQueryFields;
	}

	public String getKeywordQuery()
	{
		return keywordQuery;
	}

	public void setKeywordQuery(String keywordQuery)
	{
		this.keywordQuery = keywordQuery;
	}

	public int getMaxResults()
	{
		return maxResults;
	}

	public void setMaxResults(int maxResults)
	{
		this.maxResults = maxResults;
	}

	/**
	 * Refine query fields
	 * @return RefineQueryField[]
	 */
	public RefineQueryField[] getRefineQueryFields()
	{
		return refineQueryFields;
	}

	public void setRefineQueryFields(RefineQueryField[] refineQueryFields)
	{
		this.refineQueryFields = refineQueryFields;
	}

	/**
	 * Builds the JSON by hand in a fixed key order. A null keyword drops that key, while
	 * maxResults and refineQueryFields are always written. For example, keyword a"b, limit 10 and
	 * no fields give {"keywordQuery":"a\"b","maxResults":10,"refineQueryFields":[]}.
	 */
	public String toJson()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("{");
		if (getKeywordQuery() != null)
		{
			builder.append("\"keywordQuery\":\"");
			builder.append(escapeJson(getKeywordQuery()));
			builder.append("\",");
		}
		builder.append("\"maxResults\":");
		builder.append(getMaxResults());
		builder.append(",");
		builder.append("\"refineQueryFields\":[");
		RefineQueryField[] fields = getRefineQueryFields();
		// A null array yields an empty JSON array rather than omitting the key.
		if (fields != null)
		{
			// The first flag puts commas only between field objects, so none trails the last
			// entry.
			boolean first = true;
			for (RefineQueryField refineQueryField : fields)
			{
				if (!first)
				{
					builder.append(",");
				}
				first = false;
				builder.append("{");
				builder.append("\"fieldName\":\"");
				builder.append(escapeJson(refineQueryField.getFieldName()));
				builder.append("\",");
				builder.append("\"fieldValue\":\"");
				builder.append(escapeJson(refineQueryField.getFieldValue()));
				builder.append("\"}");
			}
		}
		builder.append("]");
		builder.append("}");
		return builder.toString();
	}

	// Escapes quotes, backslashes and control characters for a JSON string literal; null stays null.
	private static String escapeJson(String value)
	{
		if (value == null)
			return null;
		StringBuilder escaped = new StringBuilder();
		for (char c : value.toCharArray())
		{
			if (c == '"' || c == '\\')
				escaped.append('\\').append(c);
			else if (c < 0x20)
				escaped.append(String.format("\\u%04x", (int) c));
			else
				escaped.append(c);
		}
		return escaped.toString();
	}
}
