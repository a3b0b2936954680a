// XPath 1.0 expressions as used by the presentIf conditions of command fields.
// The antlr4-maven-plugin generates XpathLexer, XpathParser, XpathListener and XpathVisitor from it.
grammar Xpath;

main
    : expr
    ;

locationPath
    : relativeLocationPath
    | absoluteLocationPathNoroot
    ;

absoluteLocationPathNoroot
    : '/' relativeLocationPath
    | '//' relativeLocationPath
    ;

relativeLocationPath
    : step (('/' | '//') step)*
    ;

step
    : axisSpecifier nodeTest predicate*
    | abbreviatedStep
    ;

axisSpecifier
    : AxisName '::'
    | '@'?
    ;

nodeTest
    : nameTest
    | NodeType '(' ')'
    | 'processing-instruction' '(' Literal ')'
    ;

predicate
    : '[' expr ']'
    ;

abbreviatedStep
    : '.'
    | '..'
    ;

expr
    : orExpr
    ;

primaryExpr
    : variableReference
    | '(' expr ')'
    | Literal
    | Number
    | functionCall
    ;

functionCall
    : functionName '(' (expr (',' expr)*)? ')'
    ;

unionExprNoRoot
    : pathExprNoRoot ('|' unionExprNoRoot)?
    | '/' '|' unionExprNoRoot
    ;

pathExprNoRoot
    : locationPath
    | filterExpr (('/' | '//') relativeLocationPath)?
    ;

filterExpr
    : primaryExpr predicate*
    ;

orExpr
    : andExpr ('or' andExpr)*
    ;

andExpr
    : equalityExpr ('and' equalityExpr)*
    ;

equalityExpr
    : relationalExpr (('=' | '!=') relationalExpr)*
    ;

relationalExpr
    : additiveExpr (('<' | '>' | '<=' | '>=') additiveExpr)*
    ;

additiveExpr
    : multiplicativeExpr (('+' | '-') multiplicativeExpr)*
    ;

multiplicativeExpr
    : unaryExprNoRoot (('*' | 'div' | 'mod') unaryExprNoRoot)*
    | '/' (('div' | 'mod') multiplicativeExpr)?
    ;

unaryExprNoRoot
    : '-'* unionExprNoRoot
    ;

qName
    : nCName (':' nCName)?
    ;

functionName
    : nCName ':' nCName
    | NCName
    | AxisName
    ;

variableReference
    : '$' qName
    ;

nameTest
    : '*'
    | nCName ':' '*'
    | qName
    ;

nCName
    : NCName
    | AxisName
    | NodeType
    ;

NodeType
    : 'comment'
    | 'text'
    | 'processing-instruction'
    | 'node'
    ;

AxisName
    : 'ancestor'
    | 'ancestor-or-self'
    | 'attribute'
    | 'child'
    | 'descendant'
    | 'descendant-or-self'
    | 'following'
    | 'following-sibling'
    | 'namespace'
    | 'parent'
    | 'preceding'
    | 'preceding-sibling'
    | 'self'
    ;

PATHSEP : '/' ;
ABRPATH : '//' ;
LPAR : '(' ;
RPAR : ')' ;
LBRAC : '[' ;
RBRAC : ']' ;
MINUS : '-' ;
PLUS : '+' ;
DOT : '.' ;
MUL : '*' ;
DOTDOT : '..' ;
AT : '@' ;
COMMA : ',' ;
PIPE : '|' ;
LESS : '<' ;
MORE_ : '>' ;
LE : '<=' ;
GE : '>=' ;
COLON : ':' ;
CC : '::' ;
APOS : '\'' ;
QUOT : '"' ;

Number
    : Digits ('.' Digits?)?
    | '.' Digits
    ;

fragment Digits
    : [0-9]+
    ;

Literal
    : '"' ~'"'* '"'
    | '\'' ~'\''* '\''
    ;

Whitespace
    : [ \t\n\r]+ -> skip
    ;

// A name may hold dots, so a bitmap element is one token: Options.bit0
NCName
    : NCNameStartChar NCNameChar*
    ;

fragment NCNameStartChar
    : [A-Z]
    | '_'
    | [a-z]
    | '\u00C0' .. '\u00D6'
    | '\u00D8' .. '\u00F6'
    | '\u00F8' .. '\u02FF'
    | '\u0370' .. '\u037D'
    | '\u037F' .. '\u1FFF'
    | '\u200C' .. '\u200D'
    | '\u2070' .. '\u218F'
    | '\u2C00' .. '\u2FEF'
    | '\u3001' .. '\uD7FF'
    | '\uF900' .. '\uFDCF'
    | '\uFDF0' .. '\uFFFD'
    ;

fragment NCNameChar
    : NCNameStartChar
    | '-'
    | '.'
    | [0-9]
    | '\u00B7'
    | '\u0300' .. '\u036F'
    | '\u203F' .. '\u2040'
    ;
