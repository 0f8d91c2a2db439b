package ar.com.brarono.commons.util.db;

import ar.com.brarono.commons.util.StringUtil;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parsed once by the constructor into public, mutable fields. The text each query method emits and
 * the values bound or returned for it must agree in count and order.
 */
public class RangeExpresion 
{
    /**
     * Esta clase contiene una expresion de rango.<br/>
     * Permite rangos desde y hasta (between, &gt;=, &lt;=), listas de valores y strings like-izados ([...%] / [%...] / [%...%]).<br/>
     * <p/>
     * 
     * <b>Casos soportados:</b>
     * <ul>
     * <li><b>&gt;</b> like: <br/>
     * "marquitos" -&gt; [%MARQUITOS%]</li> 
     * <li><b>&gt;</b> empieza con: <br/>
     * "/KASD123ASD" -&gt; [KASD123ASD%]</li> 
     * <li><b>&gt;</b> rangos: <br/>
     * "/ABC-AGF"<br/>
     * "/0015-0123" <br/>
     * O sea, empieza con "/" y tiene un guion.</li> 
     * <li><b>&gt;</b> termina con: <br/>
     * "\marquitos" <br/>
     * "\85674532656"</li> 
     * <li><b>negacion anteponiendo un "!" o "!!". O sea:</b>
     * "!marquitos" <br/>
     * "!!marquitos" <br/>
     * "!\marquitos"</li>
     * <li><b>&gt;</b> Rango a partir de: <br/>
     * "/A-"</li> 
     * <li><b>&gt;</b> Rango hasta: <br/>
     * "/-A"</li> 
     * <li><b>&gt;</b> mas de un valor, separados por ";" o "|": <br/>
     * "ASDDASD;AAAA;BBBBB"<br/>
     * Anteponiendo "=" la lista se compara por igualdad en lugar de like.</li> 
     * </ul>
     */
	private static final Logger	log=LogManager.getLogger(RangeExpresion.class);
    
    public static final int RANGE_NONE=0;//null
    public static final int RANGE_LIKE=1;//texto sin '/' ni '\' al inicio: like [%...%]
    public static final int RANGE_STARTSWITH=2;//like [...%]
    /**
     * rangeFrom and rangeTo are both set.
     */
    public static final int RANGE_FROMTO=3;
    /**
     * Only rangeFrom is used, from "/A-".
     */
    public static final int RANGE_FROM=4;
    /**
     * Only rangeTo is used, from "/-A".
     */
    public static final int RANGE_TO=5;
    /**
     * From a "\" prefix, like [%...].
     */
    public static final int RANGE_ENDSWITH=6;
    /**
     * rangeList holds the values split on ';' or '|'.
     */
    public static final int RANGE_LIST=7;
    //
    public int 			rangeFormat=RANGE_NONE;
    public boolean 		negate=false;
    public boolean 		useLikeInList=true;//si false quiere decir que es una lista por igualdad, sin % ...
    //
    public String	rangeValue=null;
    public String	rangeFrom=null;
    public String	rangeTo=null;
    public String[]	rangeList=null;
    //
    
    public RangeExpresion(String rangeExp)
    {
        if(rangeExp!=null)
        {
        	// Negation is read before '=': "!=A;B" negates an equality list, while "=!A" keeps the
        	// '!' as text. "!!" and "!" have the same effect.
        	if(rangeExp.startsWith("!!")){negate=true;rangeExp=rangeExp.substring(2);}
        	else if(rangeExp.startsWith("!")){negate=true;rangeExp=rangeExp.substring(1);}
        	if(rangeExp.startsWith("="))
        	{//no usar like...
        		useLikeInList=false;
        		rangeExp=rangeExp.substring(1);
        	}
        }
        // Set before classification so RANGE_NONE keeps the null or empty value. Plain text is
        // trimmed below, and its case is left to the methods that bind or render it.
        rangeValue=rangeExp;
        // Null, or nothing left after the prefixes, gives RANGE_NONE. For example, "!" alone is a
        // negated empty filter.
        if(StringUtil.isEmpty(rangeExp))
        {
        	rangeFormat=RANGE_NONE;
        }
        else if (rangeExp.contains(";"))
        { // pues devolvemos una lista de valores...
        	// ';' wins over '|': "A;B|C" gives the items "A" and "B|C". Lists are tested before
        	// the '/' and '\' prefixes, so "/A;B" is a list whose first item is "/A".
        	rangeFormat=RANGE_LIST;
        	rangeList=StringUtil.splitNotEmpty(rangeExp, ';');
        }
        else if (rangeExp.contains("|"))
        { // pues devolvemos una lista de valores...
        	rangeFormat=RANGE_LIST;
        	rangeList=StringUtil.splitNotEmpty(rangeExp, '|');
        }
        else
        { // aca podemos tener algun rango o texto like-izado pero no con cadena vacia.
        	rangeFormat=RANGE_LIKE;//por defecto like
            // analizamos si esta el valor y es algun rango...
            if (rangeExp.startsWith("/"))
            {
                // Only the first dash splits: "/A-B-C" gives from "A" and to "B-C".
                int dashIndex = rangeExp.indexOf('-');
                if (dashIndex == -1)
                { 
                	// sin guion: es un "empieza con" ("/ABC") o solo el '/'...
                	rangeFormat=RANGE_STARTSWITH;
                	rangeValue = rangeExp.substring(1).trim().toUpperCase();
                	if(StringUtil.isEmpty(rangeValue)) //...va a ser solo un '/'
                	{ //simil like
                		rangeFormat=RANGE_LIKE;
                		// A lone '/' is searched for literally, as [%/%].
                		rangeValue="/";
                	}
                }
                else
                { // es un range, por ejemplo: "/0015-0123" (range desde 0015 hasta 0123)
                	rangeFormat=RANGE_FROMTO;
                	rangeFrom=rangeExp.substring(1,dashIndex).trim().toUpperCase();
                	rangeTo=rangeExp.substring(dashIndex+1).trim().toUpperCase();
                	// For "/-" both bounds are empty. The later check wins, leaving RANGE_FROM
                	// with an empty rangeFrom.
                	if(StringUtil.isEmpty(rangeFrom))
                	{//cuando está vacio es un hasta...
                		rangeFormat=RANGE_TO; //...el valor de from descartado
                	}
                	if(StringUtil.isEmpty(rangeTo))
                	{
                		rangeFormat=RANGE_FROM;//el valor de TO es irrelevante ...
                	}
                }
            }
            else if (rangeExp.startsWith("\\")) 
            {
            	rangeFormat=RANGE_ENDSWITH;
            	rangeValue=rangeExp.substring(1).trim().toUpperCase();
            	if(StringUtil.isEmpty(rangeValue)) //...va a ser solo un '\'
            	{ //simil like
            		rangeFormat=RANGE_LIKE;
            		rangeValue="\\";
            	}
            }
            else
            {
            	rangeValue=rangeExp.trim();
            }
        }
    }
    
    public StringBuilder appendToQuery(StringBuilder	query, String fieldName)
    {
		String AND=" AND ";
		if(negate)
			AND=" AND NOT "; //le agregamos el NOT
		// Under NOT, a NULL column makes the predicate unknown and drops the row. NOT (UPPER(NULL)
		// like '%A%') is unknown, but NOT ('$$NULL' like '%A%') is true, so rows without a value
		// are kept.
		String nvlFieldName=negate?"nvl("+fieldName+",'$$NULL')":fieldName; //para evitar que los nulos entren por el not (solo cuando es not por supuesto)
    	switch(rangeFormat) 
    	{
    		case RANGE_NONE:
    			// A negated empty filter keeps only rows that have a value. A plain empty filter
    			// adds nothing and binds no parameter.
    			if(negate)
    				query.append(AND).append("(").append(fieldName).append(" IS NULL)");
    			//else no falta nada, el filtro lo quitaron
    			break;
    		case RANGE_STARTSWITH:
    		case RANGE_ENDSWITH:
    		case RANGE_LIKE:
    			// One placeholder. The bound value already carries the % wildcards, and its
    			// escapes from QueryBuilder.getEscapedLike must use '!'.
    			query.append(AND).append("(UPPER(").append(nvlFieldName).append(") like ? escape '!')");  
    			break;
    		case RANGE_FROMTO:
    			// Leading zeros are stripped from the column here and from the bounds in
    			// appendParams. So "/0015-0123" compares against "15" and "123", as strings, not
    			// numbers.
    			query.append(AND).append("(UPPER(TRIM(leading '0' from ").append(nvlFieldName).append(")) between ? and ? )");
    			break;
    		case RANGE_FROM:
    			query.append(AND).append("(UPPER(TRIM(leading '0' from ").append(nvlFieldName).append(")) >= ? )");
    			break;
    		case RANGE_TO:
    			query.append(AND).append("(UPPER(TRIM(leading '0' from ").append(nvlFieldName).append(")) <= ? )");
    			break;
    		case RANGE_LIST:
    			// An empty list adds no condition, and appendParams binds nothing for it.
    			if(rangeList.length>0)
    			{
    				query.append(AND).append("(");
    				for(int j=0;j<rangeList.length;j++)
    				{
    					if(j!=0)query.append(" OR ");
    					if(useLikeInList)
    					{
    						query.append(" (UPPER(").append(nvlFieldName).append(") like ? escape '!')");  
    					}
    					else
                        {
	                        query.append("(UPPER(TRIM(leading '0' from ").append(nvlFieldName).append(")) = ? )");
                        }
    				}
					query.append(" )");
    			}
    			break;
			default:
	    		// rangeFormat is public, so any other number can reach here; the query is left
	    		// unchanged.
	    		log.error("Range format invalido para field["+fieldName+"]:"+rangeFormat);
	    		break;
    	}
    	return query;
    }
    
	public StringBuilder appendToQueryWithValues(StringBuilder query, String fieldName) 
	{
		//reemplaza cada '?' por su valor
		StringBuilder localQuery=appendToQuery(new StringBuilder(),fieldName); 
		// getSQLValues returns one value per '?' in emission order. Values come back already
		// escaped, so only quotes are added. Ranges and '=' lists lose their leading zeros, as
		// the column does in the query and as appendParams binds them.
		boolean sinCeros=rangeFormat==RANGE_FROMTO||rangeFormat==RANGE_FROM||rangeFormat==RANGE_TO||(rangeFormat==RANGE_LIST&&!useLikeInList);
		int firstParam=0;
		for(String value:getSQLValues())
		{
			if(sinCeros)value=StringUtil.trimLeading(value,'0');
			firstParam=localQuery.indexOf("?",firstParam);
			localQuery.replace(firstParam,firstParam+1,"'"+value+"'");
			// The search goes on after the inserted value, so a '?' inside it stays as text.
			firstParam+=value.length()+2;
		}
		query.append(localQuery);
		return query;
	}
    
    @Deprecated
    public int appendParams(PreparedStatement stmt, int i, boolean debugAll,StringBuilder debugParameters) throws SQLException 
    {
    	return appendParams(stmt, i, debugAll, debugParameters,1);
    }
    /**
     * Sets the parameters of this expression, each one repeated "veces" times.
     * @deprecated use List<Pair<String, Class<?>>> debugParameters.
     */
    @Deprecated
    public int appendParams(PreparedStatement stmt, int i, boolean debugAll,StringBuilder debugParameters, int veces) throws SQLException 
    {
    	// Same binding order as the List-based overload. Debug entries are appended as "|index:
    	// value".
    	String sval=null;
    	String sp="|";
    	switch(rangeFormat) 
    	{
    		case RANGE_STARTSWITH:
        		sval=QueryBuilder.getEscapedLike(rangeValue.toUpperCase())+"%";
        		break;
    		case RANGE_ENDSWITH:
        		sval="%"+QueryBuilder.getEscapedLike(rangeValue.toUpperCase());
        		break;
    		case RANGE_LIKE:
        		sval="%"+QueryBuilder.getEscapedLike(rangeValue.toUpperCase())+"%";
        		break;
    		case RANGE_FROMTO:
    			rangeFrom=StringUtil.trimLeading(rangeFrom,'0'); // sin ceros a la izquierda, igual que el campo en el query
    			rangeTo=StringUtil.trimLeading(  rangeTo,'0'); // sin ceros a la izquierda, igual que el campo en el query
    			for(int vez=0;vez<veces;vez++)
    			{
	                stmt.setString(i++, rangeFrom);
	                if(debugAll)debugParameters.append(sp).append(i-1).append(": ").append(rangeFrom);
	                stmt.setString(i++, rangeTo);
	                if(debugAll)debugParameters.append(sp).append(i-1).append(": ").append(rangeTo);
    			}
    			break;
    		case RANGE_FROM:
    			rangeFrom=StringUtil.trimLeading(rangeFrom,'0'); // sin ceros a la izquierda, igual que el campo en el query
    			for(int vez=0;vez<veces;vez++)
    			{
	                stmt.setString(i++, rangeFrom);
	                if(debugAll)debugParameters.append(sp).append(i-1).append(": ").append(rangeFrom);
    			}
    			break;
    		case RANGE_TO:
    			rangeTo=StringUtil.trimLeading(rangeTo,'0'); // sin ceros a la izquierda, igual que el campo en el query
    			for(int vez=0;vez<veces;vez++)
    			{
	                stmt.setString(i++, rangeTo);
	                if(debugAll)debugParameters.append(sp).append(i-1).append(": ").append(rangeTo);
    			}
	    		break;
    		case RANGE_LIST:
    			for(int j=0;j<rangeList.length;j++)
    			{
        			for(int vez=0;vez<veces;vez++)
        			{
		        		sval=rangeList[j].trim().toUpperCase();
		        		if(useLikeInList)
		        		{
		        			sval="%"+QueryBuilder.getEscapedLike(sval)+"%";
		        		}
		        		else sval=StringUtil.trimLeading(sval,'0'); // sin ceros a la izquierda, igual que el campo en el query
	            		stmt.setString(i++, sval);
	            		if(debugAll)debugParameters.append(sp).append(i-1).append(": ").append(sval);
        			}
    			}
    			sval=null; //para no setear al final del switch sino aca....
    			break;
			default:
				break;
    	}
    	if(sval!=null)
    	{
	    	for(int vez=0;vez<veces;vez++)
	    	{
	            stmt.setString(i++, sval);
	            if(debugAll)debugParameters.append(sp).append(i-1).append(": ").append(sval);
    		}
    	}
    	return i;
    }
    
    public int appendParams(PreparedStatement stmt, int i, boolean debugAll, List<Pair<String, Class<?>>> debugParameters) throws SQLException 
    {
    	return appendParams(stmt, i, debugAll, debugParameters,1);
    }
    /**
     * Sets the parameters of this expression, each one repeated "veces" times.
     */
    public int appendParams(PreparedStatement stmt, int i, boolean debugAll, List<Pair<String, Class<?>>> debugParameters, int veces) throws SQLException 
    {
    	// i is the next 1-based JDBC index, and the return is the index after the last one set.
    	// Each value is set veces times in a row: FROMTO with veces=2 binds from,to,from,to, and
    	// the list "A;B" binds A,A,B,B. The query must repeat its placeholders in that same order.
    	String sval=null;
    	switch(rangeFormat) 
    	{
    		case RANGE_STARTSWITH:
        		sval=QueryBuilder.getEscapedLike(rangeValue.toUpperCase())+"%";
        		break;
    		case RANGE_ENDSWITH:
        		sval="%"+QueryBuilder.getEscapedLike(rangeValue.toUpperCase());
        		break;
    		case RANGE_LIKE:
        		sval="%"+QueryBuilder.getEscapedLike(rangeValue.toUpperCase())+"%";
        		break;
    		case RANGE_FROMTO:
    			// The stripped bounds are stored back into the fields, so getSQLValues and
    			// getSQLFilter see them without zeros afterwards. Stripping again changes nothing.
    			rangeFrom=StringUtil.trimLeading(rangeFrom,'0'); // sin ceros a la izquierda, igual que el campo en el query
    			rangeTo=StringUtil.trimLeading(  rangeTo,'0'); // sin ceros a la izquierda, igual que el campo en el query
    			for(int vez=0;vez<veces;vez++)
    			{
	                stmt.setString(i++, rangeFrom);
	                if(debugAll)debugParameters.add(Pair.of(rangeFrom,String.class));
	                stmt.setString(i++, rangeTo);
	                if(debugAll)debugParameters.add(Pair.of(rangeTo,String.class));
    			}
    			break;
    		case RANGE_FROM:
    			rangeFrom=StringUtil.trimLeading(rangeFrom,'0'); // sin ceros a la izquierda, igual que el campo en el query
    			for(int vez=0;vez<veces;vez++)
    			{
	                stmt.setString(i++, rangeFrom);
	                if(debugAll)debugParameters.add(Pair.of(rangeFrom,String.class));
    			}
    			break;
    		case RANGE_TO:
    			rangeTo=StringUtil.trimLeading(rangeTo,'0'); // sin ceros a la izquierda, igual que el campo en el query
    			for(int vez=0;vez<veces;vez++)
    			{
	                stmt.setString(i++, rangeTo);
	                if(debugAll)debugParameters.add(Pair.of(rangeTo,String.class));
    			}
	    		break;
    		case RANGE_LIST:
    			for(int j=0;j<rangeList.length;j++)
    			{
        			for(int vez=0;vez<veces;vez++)
        			{
		        		sval=rangeList[j].trim().toUpperCase();
		        		if(useLikeInList)
		        		{
		        			sval="%"+QueryBuilder.getEscapedLike(sval)+"%";
		        		}
		        		else sval=StringUtil.trimLeading(sval,'0'); // sin ceros a la izquierda, igual que el campo en el query
	            		stmt.setString(i++, sval);
	            		if(debugAll)debugParameters.add(Pair.of(sval,String.class));
        			}
    			}
    			// Clearing sval keeps the block after the switch from binding the last item again.
    			sval=null; //para no setear al final del switch sino aca....
    			break;
			default:
				break;
    	}
    	// RANGE_NONE leaves sval null and binds nothing, matching appendToQuery, which emits no
    	// placeholder for it.
    	if(sval!=null)
    	{
	    	for(int vez=0;vez<veces;vez++)
	    	{
	            stmt.setString(i++, sval);
	            if(debugAll)debugParameters.add(Pair.of(sval,String.class));
    		}
    	}
    	return i;
    }
	
	public String getSQLFilter(String tableField) 
	{
		// Values are embedded as quoted literals, not placeholders.
		return getSQLFilter(tableField,true);
	}
	
	public RangeExpresion fillSQLDebugParameters(List<Pair<String, Class<?>>> debugParameters)
	{
		//para llenar parametros de debug
		for(String value:getSQLValues())
		{
			debugParameters.add(Pair.of(value,String.class));
		}
		return this;
	}
	
    public ArrayList<String> getSQLValues()
    {
		String sval=null;
		ArrayList<String> returnRangeList=new ArrayList<>();
    	switch(rangeFormat) 
    	{
    		case RANGE_STARTSWITH:
    			// Escaped for like first, then for a string literal. appendToQueryWithValues adds
    			// the surrounding quotes.
    			sval=QueryBuilder.getEscapedString(QueryBuilder.getEscapedLike(rangeValue)).toUpperCase()+"%";
        		returnRangeList.add(sval);
        		break;
    		case RANGE_ENDSWITH:
    			sval="%"+QueryBuilder.getEscapedString(QueryBuilder.getEscapedLike(rangeValue)).toUpperCase();
        		returnRangeList.add(sval);
        		break;
    		case RANGE_LIKE:
    			sval="%"+QueryBuilder.getEscapedString(QueryBuilder.getEscapedLike(rangeValue)).toUpperCase()+"%";
        		returnRangeList.add(sval);
        		break;
    		case RANGE_FROMTO: 
	           	returnRangeList.add(QueryBuilder.getEscapedString(rangeFrom));
	    		returnRangeList.add(QueryBuilder.getEscapedString(rangeTo));
    			break;
    		case RANGE_FROM:
	           	returnRangeList.add(QueryBuilder.getEscapedString(rangeFrom));
    			break;
    		case RANGE_TO:
				returnRangeList.add(QueryBuilder.getEscapedString(rangeTo));
	    		break;
    		case RANGE_LIST:
    			for(int n=0;n<rangeList.length;n++)
    			{
		    		sval=rangeList[n].trim().toUpperCase();
		    		if(useLikeInList)
		    		{
		    			sval="%"+QueryBuilder.getEscapedString(QueryBuilder.getEscapedLike(sval))+"%";
		    		}
		    		else
		    		{
		    			sval=QueryBuilder.getEscapedString(sval);
		    		}
		    		returnRangeList.add(sval);
        			sval=null;
    			}
    			break;
			default:
				break;
    	}
    	return returnRangeList;
    }
    
	public String getSQLFilter(String tableField, boolean withValues) 
	{
		// Stays empty for a RANGE_NONE that is not negated, so callers get an empty string rather
		// than a condition.
		String condition="";
		String sval=null;
		switch(rangeFormat) 
		{
			case RANGE_STARTSWITH:
				sval=(withValues?"'"+QueryBuilder.getEscapedString(QueryBuilder.getEscapedLike(rangeValue)).toUpperCase()+"%'":"?");
				condition="(UPPER("+tableField+") like "+sval+" escape '!')";
				break;
			case RANGE_ENDSWITH:
				sval=(withValues?"'%"+QueryBuilder.getEscapedString(QueryBuilder.getEscapedLike(rangeValue)).toUpperCase()+"'":"?");
				condition="(UPPER("+tableField+") like "+sval+" escape '!')";
				break;
			case RANGE_LIKE:
				sval=(withValues?"'%"+QueryBuilder.getEscapedString(QueryBuilder.getEscapedLike(rangeValue)).toUpperCase()+"%'":"?");
				condition="(UPPER("+tableField+") like "+sval+" escape '!')";
				break;
			case RANGE_FROMTO: 
				condition="(UPPER("+tableField+") between "+(withValues?"'"+QueryBuilder.getEscapedString(rangeFrom)+"'":"?")+" AND "+(withValues?"'"+QueryBuilder.getEscapedString(rangeTo)+"'":"?")+")";
				break;
			case RANGE_FROM:
				condition="(UPPER("+tableField+") >= "+(withValues?"'"+QueryBuilder.getEscapedString(rangeFrom)+"'":"?")+")";
				break;
			case RANGE_TO:
				condition="(UPPER("+tableField+") <= "+(withValues?"'"+QueryBuilder.getEscapedString(rangeTo)+"'":"?")+")";
				break;
			case RANGE_LIST:
				condition+="(";
				for(int j=0;j<rangeList.length;j++)
				{
					if(withValues)
					{
						sval=rangeList[j].trim().toUpperCase();
						if(useLikeInList)
						{
							sval="%"+QueryBuilder.getEscapedString(QueryBuilder.getEscapedLike(sval))+"%";
						}
						else
						{
							sval=QueryBuilder.getEscapedString(sval);
						}
						sval="'"+sval+"'";
					}
					else
					{
						sval="?";
					}
					if(j!=0)condition+=" OR ";
					if(useLikeInList)
					{
						condition+="(UPPER("+tableField+") like "+sval+" escape '!')";}
					else
					{
						condition+="(UPPER("+tableField+") =   "+sval+")";
					}
				}
				condition+=")";
				break;
			default:
				break;
		}
		
		// Unlike appendToQuery, negation here wraps the condition in NOT without nvl. A negated
		// like or range therefore also leaves out rows whose field is NULL.
		if(negate)
		{
			if(rangeFormat==RANGE_NONE)
				condition="( NOT "+tableField+" IS NULL )";//sin valor y negado: se excluyen los nulos
			else
				condition="(NOT "+condition+")";
		}
		
		return condition;
	}


}
