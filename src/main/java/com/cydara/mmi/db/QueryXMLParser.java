/*
 * Reads an XML document of query definitions with SAX and builds a table of Query objects keyed by
 * their id attribute. The parser is its own event handler. startElement resets the text buffer for
 * every element and, on a query element, starts a new Query that gets the current logger and cache
 * callback. characters gathers text, turning line breaks into spaces. endElement stores a finished
 * query, or fills in its SQL text or its parameter list from the gathered text. Call parse before
 * getQueries; getQueries returns null if no query with an id was seen.
 */
package com.cydara.mmi.db;

import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

final class QueryXMLParser extends DefaultHandler {
    /**
     * Created on the first query that has a non-null id, so it stays null if there is none. A
     * later query with the same id replaces the earlier one.
     */
    private Hashtable<String, Query> mQueries_;
    /**
     * The query being built. It is set at each query start tag and read by the sql, parameters and
     * query end handlers, so those elements need an enclosing query element.
     */
    private Query mCurQuery_;
    /**
     * Holds only the text seen since the most recent start tag of any element, because
     * startElement replaces it each time.
     */
    private StringBuffer mCurData_;
    /**
     * setLogger replaces this default. Each new Query takes whichever logger is current at its
     * start tag.
     */
    private Logger mLogger_ = CuemeLogger.getLogger("com.cydara");
    private IQueryCacheCallback mCacheCallback_;

    public QueryXMLParser(IQueryCacheCallback cb) {
        mCacheCallback_ = cb;        
    }
    
    public void setLogger(Logger logger) {
        mLogger_ = logger;
    }
    
    /**
     * Blocks until the whole stream is parsed, calling back into this object for each element and
     * text run.
     */
    public void parse(InputStream is) 
                throws SAXException, IOException, ParserConfigurationException {
        mLogger_.error("QueryXMLParser : parse() : begin");
        
        SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
        saxParserFactory.setValidating(false);
        saxParserFactory.setNamespaceAware(false);
        
        //The following is to enable namespaces-prefix in SAX by default
        try {
            // Each setFeature is best-effort: if the factory rejects one, the rest of the block is
            // skipped, the error is logged and parsing still goes ahead.
            saxParserFactory.setFeature("http://xml.org/sax/features/namespaces" ,false);
            saxParserFactory.setFeature("http://xml.org/sax/features/validation" ,false);
            saxParserFactory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
            // Do not resolve external entities
            saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch(Exception e) {
            mLogger_.error(e);
        }
        
        SAXParser parser = saxParserFactory.newSAXParser();
        parser.parse(is,this);
        mLogger_.error("QueryXMLParser : parse() : end");
    }
    
    public void characters(char[] ch, int start, int length) throws SAXException {
        // SAX may split one text run across several calls, so pieces are appended. A multi-line
        // SQL body ends up on a single line.
        String s = new String(ch, start, length).replace('\n', ' ').replace('\r', ' ');
        mCurData_.append(s);
    }
    
    public void endElement(String uri, String localName,
                           String qName) throws SAXException {
        if(qName.equals("query")) {
            mLogger_.debug("QueryXMLParser: endElement :: begin : %s",mCurQuery_.getId());
            // A query element with no id attribute is parsed but dropped.
            if(mCurQuery_.getId() != null) {
                if(mQueries_ == null)
                    mQueries_ = new Hashtable<String, Query>();
                mQueries_.put(mCurQuery_.getId(), mCurQuery_);
            }
        } else if(qName.equals("sql")) {
            mCurQuery_.setSQLQuery(mCurData_.toString().trim());
        } else if( qName.equals("parameters")) {
            try {
                String s = mCurData_.toString().trim();
                // All whitespace is removed before splitting, so "a : int, b:text" becomes
                // "a:int,b:text" and yields the tokens "a:int" and "b:text".
                s = s.replaceAll("\\s+", "");
                StringTokenizer stk = new StringTokenizer(s,",");
                // Empty or whitespace-only text calls neither setter, so the Query keeps its
                // defaults.
                if(stk.countTokens() > 0) {
                    Hashtable<String, Integer> paramTable = new Hashtable<String, Integer>();
                    Vector<String> paramNames = new Vector<String>();
                    while(stk.hasMoreTokens()) {
                        s = stk.nextToken();
                        // Only the first colon splits a token, so "x:a:b" gives the name "x" and
                        // the type "a:b". A token with no colon is skipped.
                        int index = s.indexOf(":");
                        if(index != -1) {
                            String name = s.substring(0,index).trim();
                            String type = s.substring(index+1).trim();
                            paramNames.add(name);
                            // A type not found in the map is logged and falls back to sString_.
                            Integer typeVal = com.cydara.mmi.db.Query.sTypeMap_.get(type);
                            if(typeVal == null) {
                                mLogger_.debug("QueryXMLParser: endElement :: Unable to find a type for : %s. Using String as the type.",type);
                                typeVal = com.cydara.mmi.db.Query.sString_;
                            }
                            paramTable.put(name, typeVal);
                        }
                    }
                    mCurQuery_.setParameterTypes(paramTable);
                    mCurQuery_.setParametersNames(paramNames);
                }
            } catch(Exception e) {
                mLogger_.error(e);
            }
        }
    }
    
    public void startElement(String uri, String localName,
                             String qName, Attributes attrs) throws SAXException  {
        mCurData_ = new StringBuffer();                
        if(qName.equals("query")) {
            mCurQuery_ = new Query();
            mCurQuery_.setLogger(mLogger_);
            mCurQuery_.setQueryCacheCallback(mCacheCallback_);
            // The loop below overrides this with the last attribute whose qualified name is
            // exactly "id".
            String id = attrs.getValue("id");
            mLogger_.debug("QueryXMLParser: startElement :: Length = %d",attrs.getLength());
            for(int i=0; i<attrs.getLength(); i++) {
                String qNm = attrs.getQName(i);
                mLogger_.debug("%d : %s : %s : %s",i,attrs.getValue(i),attrs.getLocalName(i),attrs.getQName(i));
                if(qNm != null && qNm.equals("id")) {
                    id = attrs.getValue(i);
                }
            }
            mLogger_.debug("Id = %s", id);            
            mCurQuery_.setId(id);
            // Only the exact value "false" clears the flag. A missing attribute or any other value
            // leaves the Query default.
            String hasResults = attrs.getValue("results");
            if(hasResults != null && hasResults.equals("false"))
                mCurQuery_.setHasResults(false);
        }
    }
    
    public Hashtable<String, Query> getQueries() {
        return mQueries_;
    }

}
