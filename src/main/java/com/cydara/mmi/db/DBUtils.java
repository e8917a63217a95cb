/*
 * Builds a database file path from a directory and a name, and turns an XML stream of query
 * definitions into a table of Query objects keyed by id, logging each parse failure before
 * rethrowing it.
 */
package com.cydara.mmi.db;

import com.cydara.mmi.log.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXParseException;

public class DBUtils{
	/**
	 * Strips one trailing slash or backslash so the joined path has a single separator, e.g.
	 * "/data/" and "app.db" give "/data/app.db" where the separator is "/"; dbPath must not be
	 * null.
	 */
	public static final String getCompelteDbPath(String dbPath,String dbName){
	    // remove last \\ or / from dbPath if any
	    if (dbPath.endsWith("\\") || dbPath.endsWith("/")) {
	       dbPath = dbPath.substring(0, dbPath.length() - 1);
	    }
		return (dbPath+ File.separator+dbName);
	}
	
	public static Hashtable<String,Query> parseQueryXml(InputStream is,IQueryCacheCallback cacheCallback,Logger logger)throws Exception{
		try {
			QueryXMLParser queryParser = new QueryXMLParser(cacheCallback);
			queryParser.setLogger(logger);
			logger.debug("DBUtils : parseQueryXml() : parsing xml...");
			queryParser.parse(is);
			logger.debug("DBUtils : parseQueryXml() : parsing xml...done");
			Hashtable<String,Query> queries = queryParser.getQueries();
			return queries;
		} catch (IOException ioe) {
			logger.error("DBUtils : parseQueryXml() : IOException exception "+ioe.toString());
			// Checked parser failures are wrapped in a plain Exception with the original as its
			// cause; any other exception is logged and rethrown unchanged.
			throw new Exception(ioe);
		} catch (SAXParseException sax){
			logger.error("DBUtils : parseQueryXml() : SAXParseException exception "+sax.toString());
			throw new Exception(sax);
		} catch (ParserConfigurationException pce){
			logger.error("DBUtils : parseQueryXml() : ParserConfigurationException exception "+pce.toString());
			throw new Exception(pce);
		} catch (Exception e){
			logger.error("DBUtils : parseQueryXml() : Exception exception "+e.toString());
			throw e;
		}
	}
}
