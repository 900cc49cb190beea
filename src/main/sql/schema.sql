-- Schema of the bouwplannen database (PostgreSQL 15 + PostGIS 3, SRID 28992).
-- Re-runnable: every view and table is dropped first, so all data is lost.
-- Load the reference and example data afterwards with data.sql.

CREATE EXTENSION IF NOT EXISTS postgis;

DROP VIEW IF EXISTS volledig_overzicht_additional_variables_view CASCADE;
DROP VIEW IF EXISTS volledig_detailplanning_view CASCADE;
DROP VIEW IF EXISTS volledig_hoofdscherm_view CASCADE;
DROP VIEW IF EXISTS eenvoudig_overzicht_shape_view CASCADE;
DROP VIEW IF EXISTS basis_shape CASCADE;
DROP VIEW IF EXISTS bouwplan_view CASCADE;

DROP TABLE IF EXISTS bouwplanopmerking CASCADE;
DROP TABLE IF EXISTS bouwplanadditionalvariable CASCADE;
DROP TABLE IF EXISTS bouwplanvariable CASCADE;
DROP TABLE IF EXISTS bouwplan CASCADE;
DROP TABLE IF EXISTS provincieadditionalvariablevalue_regio CASCADE;
DROP TABLE IF EXISTS provincieadditionalvariablevalue CASCADE;
DROP TABLE IF EXISTS provincieadditionalvariable_regio CASCADE;
DROP TABLE IF EXISTS provincieadditionalvariable CASCADE;
DROP TABLE IF EXISTS provincievariable CASCADE;
DROP TABLE IF EXISTS configurablevariable CASCADE;
DROP TABLE IF EXISTS gebruiker CASCADE;
DROP TABLE IF EXISTS gemeente CASCADE;
DROP TABLE IF EXISTS gemeente_geom CASCADE;
DROP TABLE IF EXISTS regio CASCADE;
DROP TABLE IF EXISTS provincie CASCADE;
DROP TABLE IF EXISTS statusproject CASCADE;
DROP TABLE IF EXISTS statusplanologisch CASCADE;
DROP TABLE IF EXISTS plantype CASCADE;
DROP TABLE IF EXISTS ontwikkelaartype CASCADE;
DROP TABLE IF EXISTS woonmilieu CASCADE;
DROP TABLE IF EXISTS woonmilieu_rosetta CASCADE;
DROP TABLE IF EXISTS gebruikgegevens CASCADE;
DROP TABLE IF EXISTS periode CASCADE;

-- Lookups

CREATE TABLE statusproject (
    id serial PRIMARY KEY,
    type varchar(255),
    volgorde integer
);

CREATE TABLE statusplanologisch (
    id serial PRIMARY KEY,
    type varchar(255)
);

CREATE TABLE plantype (
    id serial PRIMARY KEY,
    type varchar(255),
    kleur varchar(255)
);

CREATE TABLE ontwikkelaartype (
    id serial PRIMARY KEY,
    type varchar(255)
);

CREATE TABLE woonmilieu (
    id serial PRIMARY KEY,
    type varchar(255)
);

CREATE TABLE woonmilieu_rosetta (
    id serial PRIMARY KEY,
    value varchar(255)
);

-- Visibility levels; the names are matched literally in the Solr authorization query.
CREATE TABLE gebruikgegevens (
    id serial PRIMARY KEY,
    naam varchar(255),
    volgorde integer
);

CREATE TABLE periode (
    id serial PRIMARY KEY
);

-- Areas

CREATE TABLE provincie (
    id serial PRIMARY KEY,
    naam varchar(255),
    the_geom geometry(Geometry, 28992)
);

CREATE TABLE regio (
    id serial PRIMARY KEY,
    naam varchar(255),
    the_geom geometry(Geometry, 28992),
    provincieid integer REFERENCES provincie (id)
);

CREATE TABLE gemeente_geom (
    id serial PRIMARY KEY,
    the_geom geometry(Geometry, 28992)
);

CREATE TABLE gemeente (
    id serial PRIMARY KEY,
    naam varchar(255),
    provincieid integer REFERENCES provincie (id),
    regioid integer REFERENCES regio (id),
    gemeentegeomid integer REFERENCES gemeente_geom (id)
);

-- Users; wachtwoord is checked as plain text by the sign-in filter.
CREATE TABLE gebruiker (
    id serial PRIMARY KEY,
    gebruikersnaam varchar(255) NOT NULL UNIQUE,
    wachtwoord varchar(255),
    naam varchar(255),
    email varchar(255),
    beheerder boolean DEFAULT false,
    rijk boolean DEFAULT false,
    gemeenteid integer REFERENCES gemeente (id),
    regioid integer REFERENCES regio (id),
    provincieid integer REFERENCES provincie (id)
);

-- Configurable fields

CREATE TABLE configurablevariable (
    id serial PRIMARY KEY,
    name varchar(255),
    label varchar(255),
    type varchar(255)
);

CREATE TABLE provincievariable (
    id serial PRIMARY KEY,
    provincieid integer REFERENCES provincie (id) ON DELETE CASCADE,
    variableid integer REFERENCES configurablevariable (id) ON DELETE CASCADE,
    value varchar(255)
);

CREATE TABLE provincieadditionalvariable (
    id serial PRIMARY KEY,
    provincieid integer REFERENCES provincie (id) ON DELETE CASCADE,
    additional_variable varchar(255),
    type varchar(255),
    location varchar(255),
    maincategory varchar(255),
    additionfield boolean NOT NULL DEFAULT false,
    provincefield boolean NOT NULL DEFAULT false,
    label boolean NOT NULL DEFAULT false,
    usedbymunicipalities boolean NOT NULL DEFAULT false
);

CREATE TABLE provincieadditionalvariable_regio (
    provincieadditionalvariableid integer NOT NULL REFERENCES provincieadditionalvariable (id) ON DELETE CASCADE,
    regioid integer NOT NULL REFERENCES regio (id) ON DELETE CASCADE
);

CREATE TABLE provincieadditionalvariablevalue (
    id serial PRIMARY KEY,
    provincieadditionalvariableid integer REFERENCES provincieadditionalvariable (id) ON DELETE CASCADE,
    value varchar(255),
    usedbymunicipalities boolean NOT NULL DEFAULT false
);

CREATE TABLE provincieadditionalvariablevalue_regio (
    provincieadditionalvariablevalueid integer NOT NULL REFERENCES provincieadditionalvariablevalue (id) ON DELETE CASCADE,
    regioid integer NOT NULL REFERENCES regio (id) ON DELETE CASCADE
);

-- Plans

CREATE TABLE bouwplan (
    id serial PRIMARY KEY,
    naam varchar(255),
    plaatsnaam varchar(255),
    referentienummer varchar(255),
    bestemmingsplannaam varchar(255),
    imronummer varchar(255),
    masterplan varchar(255),
    gemeenteid integer REFERENCES gemeente (id),
    ontwikkelaartypeid integer REFERENCES ontwikkelaartype (id),
    ontwikkelaar_namelijk varchar(255),
    plantypeid integer REFERENCES plantype (id),
    statusplanologischid integer REFERENCES statusplanologisch (id),
    statusprojectid integer REFERENCES statusproject (id),
    gebruikgegevensid integer REFERENCES gebruikgegevens (id),
    woonmilieuid integer REFERENCES woonmilieu (id),
    woonmilieuabf14id integer REFERENCES woonmilieu (id),
    woonmilieu_rosettaid integer REFERENCES woonmilieu_rosetta (id),
    gebruikerid integer REFERENCES gebruiker (id) ON DELETE SET NULL,
    jaar_eerste_oplevering integer,
    jaar_laatste_oplevering integer,
    totaalcapaciteit integer,
    restcapaciteit integer,
    gerealiseerdecapaciteit integer,
    totaalsloop integer,
    resterendesloop integer,
    gerealiseerdesloop integer,
    koop1 integer,
    koop2 integer,
    koop3 integer,
    koop4 integer,
    koopprijsonbekend integer,
    kooptotaal integer,
    huur1 integer,
    huur2 integer,
    huur3 integer,
    huur4 integer,
    huurprijsonbekend integer,
    huurtotaal integer,
    eensgezins integer,
    meergezins integer,
    woningtypeonbekend integer,
    onbekendonbekend integer,
    knelpunten text,
    opmerkingen text,
    opmerkingenprive text,
    opmerkingenprovincie text,
    detail_type varchar(255),
    detail_type_sloop varchar(255),
    planidentificatie varchar(255),
    aanmaakdatum timestamp,
    datumlaatstewijziging timestamp,
    the_geom geometry(Polygon, 28992)
);

CREATE INDEX bouwplan_the_geom_idx ON bouwplan USING gist (the_geom);

-- Yearly figures of a plan; the foreign key column is "bouwplan".
CREATE TABLE bouwplanvariable (
    id serial PRIMARY KEY,
    year integer,
    gepland integer,
    gerealiseerd boolean,
    sloop integer,
    gerealiseerdesloop boolean,
    eengezinshuur1 integer,
    eengezinshuur2 integer,
    eengezinshuur3 integer,
    eengezinshuur4 integer,
    eengezinshuuronb integer,
    eengezinskoop1 integer,
    eengezinskoop2 integer,
    eengezinskoop3 integer,
    eengezinskoop4 integer,
    eengezinskooponb integer,
    eengezinsgerealiseerd boolean,
    meergezinshuur1 integer,
    meergezinshuur2 integer,
    meergezinshuur3 integer,
    meergezinshuur4 integer,
    meergezinshuuronb integer,
    meergezinskoop1 integer,
    meergezinskoop2 integer,
    meergezinskoop3 integer,
    meergezinskoop4 integer,
    meergezinskooponb integer,
    meergezinsgerealiseerd boolean,
    onbekendhuur1 integer,
    onbekendhuur2 integer,
    onbekendhuur3 integer,
    onbekendhuur4 integer,
    onbekendhuuronb integer,
    onbekendkoop1 integer,
    onbekendkoop2 integer,
    onbekendkoop3 integer,
    onbekendkoop4 integer,
    onbekendkooponb integer,
    onbekendgerealiseerd boolean,
    meergezinsonbekend integer,
    eengezinsonbekend integer,
    onbekendonbekend integer,
    bouwplan integer REFERENCES bouwplan (id) ON DELETE CASCADE
);

-- Value of a provincial extra field for a plan: free text, or for a dropdown the id of the
-- chosen provincieadditionalvariablevalue.
CREATE TABLE bouwplanadditionalvariable (
    id serial PRIMARY KEY,
    bouwplanid integer REFERENCES bouwplan (id) ON DELETE CASCADE,
    variableid integer REFERENCES provincieadditionalvariable (id) ON DELETE CASCADE,
    variablevalue varchar(255)
);

-- accesslevel refers to a gebruikgegevens row; the export treats accesslevel 1 as a private
-- comment of its author.
CREATE TABLE bouwplanopmerking (
    id serial PRIMARY KEY,
    bouwplanid integer REFERENCES bouwplan (id) ON DELETE CASCADE,
    gebruikerid integer REFERENCES gebruiker (id) ON DELETE CASCADE,
    opmerking text,
    accesslevel integer REFERENCES gebruikgegevens (id)
);

-- Views, each with the plan id as "id"

-- Map layers and SLD filter; plantype is the map colour of the plan type.
CREATE VIEW bouwplan_view AS
SELECT b.id,
       pt.kleur AS plantype,
       b.naam,
       b.statusprojectid,
       b.gebruikgegevensid,
       b.gemeenteid,
       g.regioid,
       g.provincieid,
       b.the_geom
FROM bouwplan b
LEFT JOIN plantype pt ON pt.id = b.plantypeid
LEFT JOIN gemeente g ON g.id = b.gemeenteid;

-- Full shape export; names longer than 10 characters are shortened in the .dbf.
CREATE VIEW basis_shape AS
SELECT b.id,
       b.naam,
       g.naam AS gemeente,
       b.plaatsnaam,
       r.naam AS regio,
       p.naam AS provincie,
       pt.type AS plantype,
       sp.type AS statusproject,
       spl.type AS statusplanologisch,
       ot.type AS ontwikkelaartype,
       gg.naam AS gebruikgegevens,
       b.jaar_eerste_oplevering,
       b.jaar_laatste_oplevering,
       b.totaalcapaciteit,
       b.restcapaciteit,
       b.gerealiseerdecapaciteit,
       b.totaalsloop,
       b.resterendesloop,
       b.bestemmingsplannaam,
       b.imronummer,
       b.referentienummer,
       b.the_geom
FROM bouwplan b
LEFT JOIN gemeente g ON g.id = b.gemeenteid
LEFT JOIN regio r ON r.id = g.regioid
LEFT JOIN provincie p ON p.id = g.provincieid
LEFT JOIN plantype pt ON pt.id = b.plantypeid
LEFT JOIN statusproject sp ON sp.id = b.statusprojectid
LEFT JOIN statusplanologisch spl ON spl.id = b.statusplanologischid
LEFT JOIN ontwikkelaartype ot ON ot.id = b.ontwikkelaartypeid
LEFT JOIN gebruikgegevens gg ON gg.id = b.gebruikgegevensid;

-- Simple shape export.
CREATE VIEW eenvoudig_overzicht_shape_view AS
SELECT b.id,
       b.naam,
       g.naam AS gemeente,
       sp.type AS statusproject,
       b.totaalcapaciteit,
       b.the_geom
FROM bouwplan b
LEFT JOIN gemeente g ON g.id = b.gemeenteid
LEFT JOIN statusproject sp ON sp.id = b.statusprojectid;

-- CSV export: one row per plan (private remarks left out).
CREATE VIEW volledig_hoofdscherm_view AS
SELECT b.id,
       b.naam,
       g.naam AS gemeente,
       r.naam AS regio,
       p.naam AS provincie,
       b.plaatsnaam,
       b.referentienummer,
       b.bestemmingsplannaam,
       b.imronummer,
       b.masterplan,
       pt.type AS plantype,
       sp.type AS statusproject,
       spl.type AS statusplanologisch,
       ot.type AS ontwikkelaartype,
       b.ontwikkelaar_namelijk,
       wm.type AS woonmilieu,
       wa.type AS woonmilieuabf14,
       wr.value AS woonmilieu_rosetta,
       gg.naam AS gebruikgegevens,
       b.jaar_eerste_oplevering,
       b.jaar_laatste_oplevering,
       b.totaalcapaciteit,
       b.restcapaciteit,
       b.gerealiseerdecapaciteit,
       b.totaalsloop,
       b.resterendesloop,
       b.gerealiseerdesloop,
       b.koop1,
       b.koop2,
       b.koop3,
       b.koop4,
       b.koopprijsonbekend,
       b.kooptotaal,
       b.huur1,
       b.huur2,
       b.huur3,
       b.huur4,
       b.huurprijsonbekend,
       b.huurtotaal,
       b.eensgezins,
       b.meergezins,
       b.woningtypeonbekend,
       b.onbekendonbekend,
       b.knelpunten,
       b.opmerkingen,
       b.opmerkingenprovincie,
       b.detail_type,
       b.detail_type_sloop,
       b.aanmaakdatum,
       b.datumlaatstewijziging
FROM bouwplan b
LEFT JOIN gemeente g ON g.id = b.gemeenteid
LEFT JOIN regio r ON r.id = g.regioid
LEFT JOIN provincie p ON p.id = g.provincieid
LEFT JOIN plantype pt ON pt.id = b.plantypeid
LEFT JOIN statusproject sp ON sp.id = b.statusprojectid
LEFT JOIN statusplanologisch spl ON spl.id = b.statusplanologischid
LEFT JOIN ontwikkelaartype ot ON ot.id = b.ontwikkelaartypeid
LEFT JOIN woonmilieu wm ON wm.id = b.woonmilieuid
LEFT JOIN woonmilieu wa ON wa.id = b.woonmilieuabf14id
LEFT JOIN woonmilieu_rosetta wr ON wr.id = b.woonmilieu_rosettaid
LEFT JOIN gebruikgegevens gg ON gg.id = b.gebruikgegevensid;

-- CSV export: one row per plan and year.
CREATE VIEW volledig_detailplanning_view AS
SELECT b.id,
       b.naam,
       bv.year,
       bv.gepland,
       bv.gerealiseerd,
       bv.sloop,
       bv.gerealiseerdesloop,
       bv.eengezinshuur1,
       bv.eengezinshuur2,
       bv.eengezinshuur3,
       bv.eengezinshuur4,
       bv.eengezinshuuronb,
       bv.eengezinskoop1,
       bv.eengezinskoop2,
       bv.eengezinskoop3,
       bv.eengezinskoop4,
       bv.eengezinskooponb,
       bv.eengezinsgerealiseerd,
       bv.eengezinsonbekend,
       bv.meergezinshuur1,
       bv.meergezinshuur2,
       bv.meergezinshuur3,
       bv.meergezinshuur4,
       bv.meergezinshuuronb,
       bv.meergezinskoop1,
       bv.meergezinskoop2,
       bv.meergezinskoop3,
       bv.meergezinskoop4,
       bv.meergezinskooponb,
       bv.meergezinsgerealiseerd,
       bv.meergezinsonbekend,
       bv.onbekendhuur1,
       bv.onbekendhuur2,
       bv.onbekendhuur3,
       bv.onbekendhuur4,
       bv.onbekendhuuronb,
       bv.onbekendkoop1,
       bv.onbekendkoop2,
       bv.onbekendkoop3,
       bv.onbekendkoop4,
       bv.onbekendkooponb,
       bv.onbekendgerealiseerd,
       bv.onbekendonbekend
FROM bouwplanvariable bv
JOIN bouwplan b ON b.id = bv.bouwplan;

-- CSV export: one row per plan and extra field; a dropdown value is shown by its text.
CREATE VIEW volledig_overzicht_additional_variables_view AS
SELECT b.id,
       b.naam,
       pav.additional_variable AS variabele,
       COALESCE(pavv.value, bav.variablevalue) AS waarde
FROM bouwplanadditionalvariable bav
JOIN bouwplan b ON b.id = bav.bouwplanid
JOIN provincieadditionalvariable pav ON pav.id = bav.variableid
LEFT JOIN provincieadditionalvariablevalue pavv
       ON lower(pav.type) = 'dropdown'
      AND pavv.provincieadditionalvariableid = pav.id
      AND CAST(pavv.id AS varchar) = bav.variablevalue;
