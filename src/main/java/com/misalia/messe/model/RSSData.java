/*
 * Holds one news item read from a JSON object and can merge another item's non-null fields into
 * itself. author and authorId are never filled from JSON, only through setters or setRSSData.
 */
package com.misalia.messe.model;

import com.misalia.utils.JSON;

import java.util.Date;

import org.json.JSONObject;

public class RSSData
{
	private String description;
	private String link;
	private Date pubDate;
	private String oid;
	private String author;
	private String title;
	private String contentEncoded;
	private int authorId;
	private String teaserImage;

	/**
	 * A null object gives null instead of an item.
	 */
	public static RSSData fromJSON( final org.json.JSONObject aJo )
	{
		if( aJo != null )
			return new RSSData( aJo );
		return null;
	}

	public RSSData( JSONObject aJo )
	{
		super();

		// The JSON keys map to different fields: "id" to oid, "claim" to description, "content" to
		// contentEncoded, "url" to link. optString turns missing keys into empty strings.
		oid = aJo.optString( "id" );
		title = aJo.optString( "title" );
		description = aJo.optString( "claim" );
		contentEncoded = aJo.optString( "content" );
		link = aJo.optString( "url" );
		pubDate = JSON.getDate( JSON.getString( aJo, "published_date" ) );
		teaserImage = aJo.optString( "teaser_image" );
	}

	public RSSData()
	{
		super();
	}

	public String getAuthor()
	{
		return this.author;
	}

	public int getAuthorId()
	{
		return this.authorId;
	}

	public String getContentEncoded()
	{
		return this.contentEncoded;
	}

	public String getDescription()
	{
		return this.description;
	}

	public String getLink()
	{
		return this.link;
	}

	public String getOid()
	{
		return this.oid;
	}

	public Date getPubDate()
	{
		return this.pubDate;
	}

	public String getTitle()
	{
		return this.title;
	}

	public String getTeaserImage()
	{
		return this.teaserImage;
	}

	public void setAuthor( String author )
	{
		this.author = author;
	}

	public void setAuthorId( int authorId )
	{
		this.authorId = authorId;
	}

	public void setContentEncoded( String contentEncoded )
	{
		this.contentEncoded = contentEncoded;
	}

	public void setDescription( String description )
	{
		this.description = description;
	}

	public void setLink( String link )
	{
		this.link = link;
	}

	public void setOid( String oid )
	{
		this.oid = oid;
	}

	public void setPubDate( Date pubDate )
	{
		this.pubDate = pubDate;
	}

	public void setTeaserImage( String teaserImage )
	{
		this.teaserImage = teaserImage;
	}

	/**
	 * Copies each non-null field of rssData and keeps the current value where the source field is
	 * null. authorId is always overwritten, even when it is 0. rssData must not be null, because
	 * its fields are read directly.
	 */
	public void setRSSData( RSSData rssData )
	{
		if( rssData.title != null )
			this.title = new String( rssData.title );
		if( rssData.link != null )
			this.link = new String( rssData.link );
		if( rssData.description != null )
			this.description = new String( rssData.description );
		if( rssData.pubDate != null )
			this.pubDate = new Date( rssData.pubDate.getTime() );
		if( rssData.oid != null )
			this.oid = new String( rssData.oid );
		if( rssData.author != null )
			this.author = new String( rssData.author );
		if( rssData.contentEncoded != null )
			this.contentEncoded = new String( rssData.contentEncoded );
		if( rssData.teaserImage != null )
			this.teaserImage = new String( rssData.teaserImage );
		this.authorId = rssData.authorId;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}
}
