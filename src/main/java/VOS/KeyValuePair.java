/*
 * Stores a face id string and its value string, both set only by the constructor.
 */
package VOS;

/** Pair class holding a face id and its value
 * */
public class KeyValuePair
	{
		private String faceId	=	null;
		private String faceValue=	null;

		public KeyValuePair(String faceId, String faceValue)
				{
					this.faceId	=	faceId;
					this.faceValue	=	faceValue;
				}

	}
