/*
 * Holds one product entry, built either from an org.json JSONObject or by streaming one object
 * from an Android JsonReader, with a list of category ids. It also keeps an exhibitor reference,
 * loaded lazily from the app's database manager by exhibitor id and cached for later calls. Nested
 * comparators sort products by name, visited (which also orders by name), first hall and stand, or
 * subfair count. Each comparator offers a DEFAULT and an INVERSE instance.
 */
package com.misalia.messe.model;

import android.text.TextUtils;
import android.util.JsonReader;

import com.misalia.messe.MesseLeipzigApp;
import com.misalia.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductInfoData implements Comparable< ProductInfoData >
{
	private long mIdentifier;
	private long mExhibitorIdentifier;
	/**
	 * Default language, kept when the JSON has no "lang" key.
	 */
	private String mLang = "eo";
	private String mName;
	private String mExhibitorName;
	private String mThumbnailUrl;
	private String mProductCategoryName;
	/**
	 * Category ids in input order; zero ids are dropped by addProductCategoryID.
	 */
	private final ArrayList< Long > mProductCategoryIds = new ArrayList< Long >();
	/**
	 * Cache for getExhibitorMainData; it can also be set directly.
	 */
	private ExhibitorMainData mExhibitorMainData;

	/**
	 * Returns null for null input, or when "id" or "name" is missing, since getLong and getString
	 * throw then. Unlike the reader variant, it does not check isValid.
	 */
	public static ProductInfoData fromJson( final JSONObject aJo )
	{
		if( aJo != null )
		{
			try
			{
				return new ProductInfoData( aJo );
			}
			catch( JSONException e )
			{
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Returns null when reading fails, or when the parsed entry has a zero id or an empty name.
	 */
	public static ProductInfoData fromJson( final JsonReader aReader )
	{
		try
		{
			ProductInfoData data = new ProductInfoData( aReader );
			if( data.isValid() )
			{
				return data;
			}
		}
		catch( IOException e )
		{
			e.printStackTrace();
		}
		return null;
	}

	public ProductInfoData()
	{
		super();
	}

	public ProductInfoData( JSONObject aJo ) throws JSONException
	{
		this();

		setIdentifier( aJo.getLong( "id" ) );
		setName( aJo.getString( "name" ) );
		setLang( aJo.optString( "lang", "eo" ) );
		// optString yields an empty string, not null, when "logo_url" is absent.
		setThumbnailUrl( aJo.optString( "logo_url" ) );

		// optLong gives 0 for non-numeric entries, which are then dropped. For example, [3, "x",
		// 0] leaves only [3].
		JSONArray array = aJo.optJSONArray( "product_group_ids" );
		if( array != null )
		{
			for( int i = 0; i < array.length(); ++i )
				addProductCategoryID( array.optLong( i ) );
		}
	}

	public ProductInfoData( JsonReader aReader ) throws IOException
	{
		this();

		// Consumes exactly one object. Unknown keys are skipped so the reader stays in step for
		// the caller.
		aReader.beginObject();
		try
		{
			while( aReader.hasNext() )
			{
				String name = aReader.nextName();
				if( name.equals( "id" ) )
				{
					setIdentifier( aReader.nextLong() );
				}
				else if( name.equals( "name" ) )
				{
					setName( aReader.nextString() );
				}
				else if( name.equals( "lang" ) )
				{
					setLang( aReader.nextString() );
				}
				else if( name.equals( "lang" ) )
				{
					mLang = Long.toString( aReader.nextLong() );
				}
				else if( name.equals( "logo_url" ) )
				{
					setThumbnailUrl( aReader.nextString() );
				}
				else if( name.equals( "product_group_ids" ) )
				{
					readProductIds( aReader );
				}
				else
				{
					aReader.skipValue();
				}
			}
		}
		catch( IOException e )
		{
			e.printStackTrace();
		}
		aReader.endObject();
	}

	/**
	 * Natural order is ascending by name, the same as SortByName.DEFAULT.
	 */
	@Override
	public int compareTo( final ProductInfoData another )
	{
		return ProductInfoData.SortByName.DEFAULT.compare( this, another );
	}

	public long getExhibitorIdentifier()
	{
		return mExhibitorIdentifier;
	}

	/**
	 * The first call queries the database by mExhibitorIdentifier. A null result is not cached, so
	 * later calls query again.
	 */
	public ExhibitorMainData getExhibitorMainData()
	{
		if( mExhibitorMainData == null )
			mExhibitorMainData = MesseLeipzigApp.getInstance().getDatabaseManager().getExhibitor( mExhibitorIdentifier );
		return mExhibitorMainData;
	}

	public String getExhibitorName()
	{
		return mExhibitorName;
	}

	public long getIdentifier()
	{
		return mIdentifier;
	}

	public String getLang()
	{
		return mLang;
	}

	public String getName()
	{
		return mName;
	}

	/**
	 * Returns the live list, so caller changes alter this object.
	 */
	public ArrayList< Long > getProductCategoryIds()
	{
		return mProductCategoryIds;
	}

	public String getProductCategoryName()
	{
		return mProductCategoryName;
	}

	public String getThumbnailUrl()
	{
		return mThumbnailUrl;
	}

	public void setExhibitorIdentifier( final long aValue )
	{
		mExhibitorIdentifier = aValue;
	}

	public void setExhibitorMainData( final ExhibitorMainData aData )
	{
		mExhibitorMainData = aData;
	}

	public void setExhibitorName( final String aValue )
	{
		mExhibitorName = aValue;
	}

	public void setIdentifier( final long aValue )
	{
		mIdentifier = aValue;
	}

	public void setName( final String aValue )
	{
		mName = aValue;
	}

	public void setProductCategoryName( final String aName )
	{
		mProductCategoryName = aName;
	}

	public void setThumbnailUrl( final String aValue )
	{
		mThumbnailUrl = aValue;
	}

	private void addProductCategoryID( final long aId )
	{
		if( aId != 0 )
		{
			mProductCategoryIds.add( aId );
		}
	}

	private boolean isValid()
	{
		// A usable entry needs a non-zero id and a non-empty name.
		return mIdentifier != 0 && !TextUtils.isEmpty( mName );
	}

	/**
	 * Expects the reader at an array. A read error is logged, and the ids read so far are kept.
	 */
	private void readProductIds( JsonReader aReader )
	{
		try
		{
			aReader.beginArray();
			while( aReader.hasNext() )
			{
				addProductCategoryID( aReader.nextLong() );
			}
			aReader.endArray();
		}
		catch( IOException e )
		{
			e.printStackTrace();
		}
	}

	private void setLang( final String aValue )
	{
		mLang = aValue;
	}

	/**
	 * When both products have halls, compares the first hall's id, then its stand, as strings.
	 * Otherwise the product with more halls sorts later. For example, 2 halls against none gives
	 * 1, and none against none gives 0.
	 */
	public static class SortByLocation implements Comparator< ProductInfoData >
	{
		private final boolean inverse;

		private SortByLocation( final boolean reverse )
		{
			this.inverse = reverse;
		}

		@Override
		public int compare( final ProductInfoData aO1, final ProductInfoData aO2 )
		{
			int result = 0;

			// Missing exhibitor data counts as no halls.
			ExhibitorMainData data1 = aO1.getExhibitorMainData();
			ExhibitorMainData data2 = aO2.getExhibitorMainData();
			int halls1 = data1 == null ? 0 : data1.getHalls().size();
			int halls2 = data2 == null ? 0 : data2.getHalls().size();

			// Try to compare exhibitor locations.
			if( halls1 > 0 && halls2 > 0 )
			{
				String hallId1 = aO1.getExhibitorMainData().getHalls().get( 0 ).id;
				String hallId2 = aO2.getExhibitorMainData().getHalls().get( 0 ).id;

				String stand1 = aO1.getExhibitorMainData().getHalls().get( 0 ).stand;
				String stand2 = aO2.getExhibitorMainData().getHalls().get( 0 ).stand;
				result = hallId1.compareTo( hallId2 );
				if( result == 0 )
					result = stand1.compareTo( stand2 );
			}
			// otherwise compare counts of locations.
			else if( halls1 > halls2 )
			{
				result = 1;
			}
			else if( halls1 < halls2 )
			{
				result = -1;
			}

			// INVERSE negates the result, reversing the order.
			return this.inverse ? -result : result;
		}

		public static final ProductInfoData.SortByLocation DEFAULT = new ProductInfoData.SortByLocation( false );
		public static final ProductInfoData.SortByLocation INVERSE = new ProductInfoData.SortByLocation( true );
	}

	/**
	 * Currently orders by name only, through SortByName.DEFAULT.
	 */
	public static class SortByVisited implements Comparator< ProductInfoData >
	{
		public static final ProductInfoData.SortByVisited DEFAULT = new ProductInfoData.SortByVisited( false );
		public static final ProductInfoData.SortByVisited INVERSE = new ProductInfoData.SortByVisited( true );
		private final boolean inverse;

		private SortByVisited( final boolean reverse )
		{
			this.inverse = reverse;
		}

		@Override
		public int compare( final ProductInfoData aO1, final ProductInfoData aO2 )
		{
			// Orders by name.
			int result = ProductInfoData.SortByName.DEFAULT.compare( aO1, aO2 );

			return this.inverse ? -result : result;
		}
	}

	/**
	 * Nulls sort first. The same reference, including two nulls, compares equal. Names are
	 * compared with Utils.compareTextTo.
	 */
	public static class SortByName implements Comparator< ProductInfoData >
	{
		public static final SortByName DEFAULT = new SortByName( false );
		public static final SortByName INVERSE = new SortByName( true );
		private final boolean inverse;

		private SortByName( final boolean reverse )
		{
			this.inverse = reverse;
		}

		@Override
		public int compare( ProductInfoData aO1, ProductInfoData aO2 )
		{
			int result = 0;
			if( aO1 == aO2 )
				result = 0;
			else if( aO1 == null )
				result = -1;
			else if( aO2 == null )
				result = 1;
			else
				result = Utils.compareTextTo( aO1.mName, aO2.mName );
			return this.inverse ? -result : result;
		}
	}

	/**
	 * Compares only the number of subfairs, with missing exhibitor data counted as zero. For
	 * example, 3 against 1 gives 1, and INVERSE gives -1.
	 */
	public static class SortByFair implements Comparator< ProductInfoData >
	{
		public static final SortByFair DEFAULT = new SortByFair( false );
		public static final SortByFair INVERSE = new SortByFair( true );
		private final boolean inverse;

		private SortByFair( final boolean reverse )
		{
			this.inverse = reverse;
		}

		@Override
		public int compare( final ProductInfoData aO1, final ProductInfoData aO2 )
		{
			int result = 0;

			// Missing exhibitor data counts as no subfairs.
			ExhibitorMainData data1 = aO1.getExhibitorMainData();
			ExhibitorMainData data2 = aO2.getExhibitorMainData();
			int fairs1 = data1 == null ? 0 : data1.getSubfairs().size();
			int fairs2 = data2 == null ? 0 : data2.getSubfairs().size();

			if( fairs1 > fairs2 )
			{
				result = 1;
			}
			else if( fairs1 < fairs2 )
			{
				result = -1;
			}

			return this.inverse ? -result : result;
		}
	}
}
