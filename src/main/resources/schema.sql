-- Tablas del servidor de la tienda (MariaDB) que leen y escriben las consultas de la app.
SET NAMES utf8mb4;

CREATE TABLE IF NOT EXISTS generales (
  id INT AUTO_INCREMENT PRIMARY KEY,
  empresa VARCHAR(200) DEFAULT '',
  rfc VARCHAR(13) DEFAULT '',
  direccion VARCHAR(255) DEFAULT '',
  telefono VARCHAR(60) DEFAULT '',
  email VARCHAR(100) DEFAULT '',
  logo LONGBLOB NULL,
  listaprecios INT DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS generalesbodega (
  id INT AUTO_INCREMENT PRIMARY KEY,
  idempresa INT NOT NULL,
  idbodega INT NOT NULL,
  nombrebodega VARCHAR(100) DEFAULT '',
  usapreciolocal TINYINT DEFAULT 0,
  UNIQUE KEY empresa_bodega (idempresa, idbodega)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS generalescaja (
  id INT AUTO_INCREMENT PRIMARY KEY,
  idempresa INT NOT NULL,
  idbodega INT NOT NULL,
  nocaja INT NOT NULL,
  loginchat VARCHAR(200) DEFAULT '',
  configventas2 TEXT NULL,
  KEY terminal (idempresa, idbodega, nocaja)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS st (
  id INT AUTO_INCREMENT PRIMARY KEY,
  descripcion VARCHAR(100) DEFAULT '',
  pfs TINYINT DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS empleados (
  id INT AUTO_INCREMENT PRIMARY KEY,
  nombre VARCHAR(100) DEFAULT '',
  codigo VARBINARY(256) NULL,
  nivacc INT NULL,
  permisos VARCHAR(1000) DEFAULT '',
  NoActivado TINYINT DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS linea (
  id INT AUTO_INCREMENT PRIMARY KEY,
  nombre VARCHAR(100) DEFAULT '',
  descripcion VARCHAR(255) DEFAULT '',
  foto LONGBLOB NULL,
  numimpresora INT DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS modelo (
  id INT AUTO_INCREMENT PRIMARY KEY,
  nombre VARCHAR(100) DEFAULT '',
  descripcion VARCHAR(255) DEFAULT '',
  foto LONGBLOB NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS presentacion (
  id INT AUTO_INCREMENT PRIMARY KEY,
  nombre VARCHAR(100) DEFAULT ''
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS unidad (
  clave VARCHAR(10) PRIMARY KEY,
  descripcion VARCHAR(255) DEFAULT ''
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS c_productosyservicios (
  clave VARCHAR(20) PRIMARY KEY,
  descripcion VARCHAR(255) DEFAULT ''
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS almacen (
  id INT AUTO_INCREMENT PRIMARY KEY,
  codigo VARCHAR(60) NOT NULL,
  nombre VARCHAR(255) DEFAULT '',
  descripcionlarga TEXT NULL,
  precio DECIMAL(18,4) DEFAULT 0,
  precio2 DECIMAL(18,4) DEFAULT 0,
  precio3 DECIMAL(18,4) DEFAULT 0,
  precio4 DECIMAL(18,4) DEFAULT 0,
  precio5 DECIMAL(18,4) DEFAULT 0,
  precio6 DECIMAL(18,4) DEFAULT 0,
  preciocto DECIMAL(18,4) DEFAULT 0,
  preciocostoreal DECIMAL(18,4) DEFAULT 0,
  costopromedio DECIMAL(18,4) DEFAULT 0,
  kgmpza VARCHAR(200) DEFAULT 'Pza',
  linea INT DEFAULT 0,
  modelo INT DEFAULT 0,
  presentacion INT DEFAULT 0,
  productofraccionario TINYINT DEFAULT 0,
  tiva DECIMAL(18,4) DEFAULT 0,
  tipoiva INT DEFAULT 1,
  ieps DECIMAL(18,4) DEFAULT 0,
  isr DECIMAL(18,4) DEFAULT 0,
  tasaisr DECIMAL(18,4) DEFAULT 0,
  moneda VARCHAR(10) DEFAULT 'MXN',
  monedacvl VARCHAR(10) DEFAULT '1',
  codigo_proveedor VARCHAR(60) DEFAULT '',
  codigoreferencia VARCHAR(60) DEFAULT '',
  clavedeunidadsat VARCHAR(10) DEFAULT '',
  claveproductosat VARCHAR(20) DEFAULT '',
  proveedor VARCHAR(100) DEFAULT '',
  entregarenventanilla TINYINT DEFAULT 0,
  soloalmacen TINYINT DEFAULT 1,
  codigodesactivado TINYINT DEFAULT 0,
  taquillamostrardia INT DEFAULT 0,
  dianomostrar INT DEFAULT 0,
  favorito TINYINT DEFAULT 0,
  unidadescompone DECIMAL(18,4) DEFAULT 0,
  nombreunidadcom VARCHAR(50) DEFAULT '',
  inventariado TINYINT DEFAULT 0,
  ultimostock DECIMAL(18,4) DEFAULT 0,
  ultimoquemodifico INT DEFAULT 0,
  fechaultimoincalmacen DATETIME NULL,
  diferenciaactual DECIMAL(18,4) DEFAULT 0,
  faltantes DECIMAL(18,4) DEFAULT 0,
  sobrantes DECIMAL(18,4) DEFAULT 0,
  UNIQUE KEY codigo (codigo),
  KEY codigo_proveedor (codigo_proveedor),
  KEY linea (linea)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS precios (
  id INT AUTO_INCREMENT PRIMARY KEY,
  codigo VARCHAR(60) NOT NULL,
  idempresa INT NOT NULL,
  idbodega INT NOT NULL,
  precio DECIMAL(18,4) DEFAULT 0,
  UNIQUE KEY codigo_bodega (codigo, idempresa, idbodega)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS imagenes (
  id INT AUTO_INCREMENT PRIMARY KEY,
  codigo VARCHAR(60) NOT NULL,
  imagen LONGBLOB NULL,
  KEY codigo (codigo)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS fotosmercancia (
  id INT AUTO_INCREMENT PRIMARY KEY,
  codigo VARCHAR(60) NOT NULL,
  foto LONGBLOB NULL,
  KEY codigo (codigo)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ingredientes (
  id INT AUTO_INCREMENT PRIMARY KEY,
  codigomadre VARCHAR(60) NOT NULL,
  codigo VARCHAR(60) NOT NULL,
  cantidad DECIMAL(18,4) DEFAULT 0,
  KEY codigomadre (codigomadre)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ingredientesafectados (
  id INT AUTO_INCREMENT PRIMARY KEY,
  codigo VARCHAR(60) NOT NULL,
  cantidad DECIMAL(18,4) DEFAULT 0,
  empresa INT DEFAULT 0,
  almacen INT DEFAULT 0,
  fecha DATE NULL,
  ticketcancelado TINYINT DEFAULT 0,
  KEY codigo (codigo)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS movbodega (
  id INT AUTO_INCREMENT PRIMARY KEY,
  codigo VARCHAR(60) NOT NULL,
  cantidad DECIMAL(18,4) DEFAULT 0,
  stockactual DECIMAL(18,4) DEFAULT 0,
  ultimostock DECIMAL(18,4) DEFAULT 0,
  fechaultimostock DATETIME NULL,
  idalmacen INT DEFAULT 0,
  idempresa INT DEFAULT 0,
  fecha DATE NULL,
  hora TIME NULL,
  movalta TINYINT DEFAULT 0,
  movinventariado TINYINT DEFAULT 0,
  idconcepto INT DEFAULT 0,
  idencturno INT DEFAULT 0,
  numtransferencia INT DEFAULT 0,
  tipocomprobante VARCHAR(30) DEFAULT '',
  idcajero INT DEFAULT 0,
  foliocompra VARCHAR(60) DEFAULT '',
  idcajacaptura INT DEFAULT 0,
  status INT DEFAULT 0,
  transferenciadesactivada TINYINT DEFAULT 0,
  KEY codigo (codigo)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS movbodega2 LIKE movbodega;

CREATE TABLE IF NOT EXISTS cambiosmercancia (
  id INT AUTO_INCREMENT PRIMARY KEY,
  codigo VARCHAR(60) NOT NULL,
  cantidad DECIMAL(18,4) DEFAULT 0,
  idempresa INT DEFAULT 0,
  idbodega INT DEFAULT 0,
  fecha DATE NULL,
  cancelado TINYINT DEFAULT 0,
  KEY codigo (codigo)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS obsequiosconsignacion LIKE cambiosmercancia;

CREATE TABLE IF NOT EXISTS clientes (
  id INT AUTO_INCREMENT PRIMARY KEY,
  nombre VARCHAR(250) DEFAULT '',
  nombrefactura VARCHAR(250) DEFAULT '',
  direccion VARCHAR(150) DEFAULT '',
  direccionfactura VARCHAR(150) DEFAULT '',
  numexterior VARCHAR(20) DEFAULT '',
  numinterior VARCHAR(20) DEFAULT '',
  colonia VARCHAR(100) DEFAULT '',
  codigopostal VARCHAR(10) DEFAULT '',
  telefono VARCHAR(250) DEFAULT '',
  whatsapp VARCHAR(30) DEFAULT '',
  email VARCHAR(100) DEFAULT '',
  mailfactura VARCHAR(100) DEFAULT '',
  rfc VARCHAR(13) DEFAULT '',
  rfcfactura VARCHAR(13) DEFAULT '',
  tomarprecionum INT DEFAULT 0,
  betado TINYINT DEFAULT 0,
  fechaalta DATE NULL,
  horaalta TIME NULL,
  idempresa INT DEFAULT 0,
  vendedor INT DEFAULT 0,
  referenciaalfanumerica VARCHAR(60) DEFAULT '',
  KEY referenciaalfanumerica (referenciaalfanumerica)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS cuentas_banco (
  id INT AUTO_INCREMENT PRIMARY KEY,
  idempresa INT DEFAULT 0,
  empresa VARCHAR(200) DEFAULT '',
  banco VARCHAR(100) DEFAULT '',
  cuenta VARCHAR(30) DEFAULT '',
  clabe VARCHAR(30) DEFAULT '',
  tarjeta VARCHAR(30) DEFAULT '',
  email VARCHAR(100) DEFAULT '',
  linkpago VARCHAR(255) DEFAULT ''
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS licencias_tv (
  id INT AUTO_INCREMENT PRIMARY KEY,
  id_grupo_propietario VARCHAR(60) DEFAULT '',
  tipo_licencia VARCHAR(30) DEFAULT ''
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS generalesmesas (
  id INT AUTO_INCREMENT PRIMARY KEY,
  idempresa INT NOT NULL,
  idbodega INT NOT NULL,
  numeromesa INT NOT NULL,
  nombremesa VARCHAR(60) DEFAULT '',
  descripciontemporal VARCHAR(60) DEFAULT '',
  numerosillas INT DEFAULT 4,
  idlistaprecios INT DEFAULT 0,
  idmeserodefault INT DEFAULT 0,
  oculto TINYINT DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS mesasunidas (
  id INT AUTO_INCREMENT PRIMARY KEY,
  idempresa INT NOT NULL,
  idbodega INT NOT NULL,
  numeromesa INT NOT NULL,
  mesaunida INT NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ventastempmesas (
  id INT AUTO_INCREMENT PRIMARY KEY,
  idterminal INT NOT NULL,
  idempresa INT NOT NULL,
  idbodega INT NOT NULL,
  idmesa INT DEFAULT 0,
  idmesero INT DEFAULT 0,
  reservada TINYINT DEFAULT 0,
  finalizada TINYINT DEFAULT 0,
  inicia DATETIME NULL,
  idcliente INT DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ventastemp (
  id INT AUTO_INCREMENT PRIMARY KEY,
  clavecliente INT DEFAULT 0,
  clavevendedor INT DEFAULT 0,
  claveencturno INT DEFAULT 0,
  clavecajero INT DEFAULT 0,
  fecha DATE NULL,
  hora TIME NULL,
  cantidad DECIMAL(18,4) DEFAULT 0,
  codigo VARCHAR(60) DEFAULT '',
  unidad VARCHAR(200) DEFAULT '',
  descripcion VARCHAR(255) DEFAULT '',
  descriplarga TEXT NULL,
  precio DECIMAL(18,4) DEFAULT 0,
  preciovendido DECIMAL(18,4) DEFAULT 0,
  movpcte DECIMAL(18,4) DEFAULT 0,
  importe DECIMAL(18,4) DEFAULT 0,
  linea VARCHAR(100) DEFAULT '',
  presentacion VARCHAR(100) DEFAULT '',
  modelo VARCHAR(100) DEFAULT '',
  nomproveedor VARCHAR(100) DEFAULT '',
  nocaja INT DEFAULT 0,
  tiva DECIMAL(18,4) DEFAULT 0,
  tipoiva INT DEFAULT 1,
  pcto DECIMAL(18,4) DEFAULT 0,
  productofraccionario TINYINT DEFAULT 0,
  formulario INT DEFAULT 0,
  serieticket INT DEFAULT 0,
  numeroalmacen INT DEFAULT 0,
  idempresa INT DEFAULT 0,
  numeroclientemesa INT DEFAULT 1,
  pcostoultimo DECIMAL(18,4) DEFAULT 0,
  pcosto DECIMAL(18,4) DEFAULT 0,
  entregarenventanilla TINYINT DEFAULT 0,
  ieps DECIMAL(18,4) DEFAULT 0,
  tasaieps DECIMAL(18,4) DEFAULT 0,
  isr DECIMAL(18,4) DEFAULT 0,
  tasaisr DECIMAL(18,4) DEFAULT 0,
  claveproductosat VARCHAR(20) DEFAULT '',
  claveunidadmedidasat VARCHAR(10) DEFAULT '',
  tc DECIMAL(18,4) DEFAULT 1,
  nombremoneda VARCHAR(10) DEFAULT 'MXN',
  interno VARCHAR(60) DEFAULT '',
  mesaocupada TINYINT DEFAULT 0,
  folioespera INT DEFAULT 0,
  foliounico VARCHAR(60) DEFAULT '',
  nombreespera VARCHAR(250) DEFAULT '',
  presupuesto VARCHAR(60) DEFAULT '',
  cancelado TINYINT DEFAULT 0,
  notaderestaurant VARCHAR(256) DEFAULT '',
  numimpresora INT DEFAULT 0,
  comandado TINYINT DEFAULT 0,
  platilloentregado TINYINT DEFAULT 0,
  fechaentregado DATE NULL,
  horaentregado TIME NULL,
  KEY cuenta (idempresa, numeroalmacen, formulario),
  KEY codigo (codigo)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ventas2 (
  id INT AUTO_INCREMENT PRIMARY KEY,
  foliounico VARCHAR(60) DEFAULT '',
  fecha DATE NULL,
  hora TIME NULL,
  codigo VARCHAR(60) DEFAULT '',
  servicioespecial VARCHAR(255) NULL,
  cantidad DECIMAL(18,4) DEFAULT 0,
  preciovendido DECIMAL(18,4) DEFAULT 0,
  clavecliente INT DEFAULT 0,
  tipopago INT DEFAULT 1,
  ticketcancelado TINYINT DEFAULT 0,
  serieticket INT DEFAULT 0,
  idempresa INT DEFAULT 0,
  numeroalmacen INT DEFAULT 0,
  nocaja INT DEFAULT 0,
  idcorte INT DEFAULT 0,
  idcortefinal INT DEFAULT 0,
  idtaraventa INT DEFAULT 0,
  KEY foliounico (foliounico),
  KEY codigo (codigo),
  KEY fecha (fecha)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ventas2archivo LIKE ventas2;

CREATE TABLE IF NOT EXISTS cajaentradas (
  id INT AUTO_INCREMENT PRIMARY KEY,
  foliounico VARCHAR(60) DEFAULT '',
  foliounicomonedero VARCHAR(60) DEFAULT '',
  fecha DATE NULL,
  hora TIME NULL,
  importe DECIMAL(18,4) DEFAULT 0,
  concepto VARCHAR(200) DEFAULT '',
  memo VARCHAR(255) DEFAULT '',
  nota VARCHAR(200) DEFAULT '',
  idorigen INT DEFAULT 0,
  idtipopago INT DEFAULT 1,
  entradasalida TINYINT DEFAULT 0,
  idcliente INT DEFAULT 0,
  idlineaventa INT DEFAULT 0,
  soloreferencia TINYINT DEFAULT 0,
  fuebonificado TINYINT DEFAULT 0,
  ingresocancelado TINYINT DEFAULT 0,
  idempresa INT DEFAULT 0,
  idbodega INT DEFAULT 0,
  idcaja INT DEFAULT 0,
  idserie INT DEFAULT 0,
  idcajero INT DEFAULT 0,
  foliocierrevta INT DEFAULT 0,
  idcortefinal INT DEFAULT 0,
  KEY foliounico (foliounico),
  KEY fecha (fecha)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS cajaentradas2 LIKE cajaentradas;

CREATE TABLE IF NOT EXISTS apartados2 (
  id INT AUTO_INCREMENT PRIMARY KEY,
  codigo VARCHAR(60) DEFAULT '',
  descripcion VARCHAR(255) DEFAULT '',
  cantidad DECIMAL(18,4) DEFAULT 0,
  folioventa VARCHAR(60) DEFAULT '',
  foliounico VARCHAR(60) DEFAULT '',
  fecha DATE NULL,
  hora TIME NULL,
  entregado TINYINT DEFAULT 0,
  cancelado TINYINT DEFAULT 0,
  statusind TINYINT DEFAULT 0,
  statusgen TINYINT DEFAULT 0,
  idempresa INT DEFAULT 0,
  numeroalmacen INT DEFAULT 0,
  nocaja INT DEFAULT 0,
  serieticket INT DEFAULT 0,
  idcorte INT DEFAULT 0,
  idcortefinal INT DEFAULT 0,
  KEY codigo (codigo)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS productos_cancelados (
  id INT AUTO_INCREMENT PRIMARY KEY,
  foliounico VARCHAR(60) DEFAULT '',
  codigo VARCHAR(60) DEFAULT '',
  descripcion VARCHAR(255) DEFAULT '',
  cantidad DECIMAL(18,4) DEFAULT 0,
  importe DECIMAL(18,4) DEFAULT 0,
  motivo VARCHAR(255) DEFAULT '',
  fechacancelacion DATE NULL,
  horacancelacion TIME NULL,
  idempresa INT DEFAULT 0,
  idbodega INT DEFAULT 0,
  idcaja INT DEFAULT 0,
  idserie INT DEFAULT 0,
  idcorte INT DEFAULT 0,
  idcortefinal INT DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS tarasventas (
  id INT AUTO_INCREMENT PRIMARY KEY,
  idventafinal INT DEFAULT 0,
  tipomovimiento INT DEFAULT 0,
  pendiente TINYINT DEFAULT 0,
  pagada TINYINT DEFAULT 0,
  cancelada TINYINT DEFAULT 0,
  nombretara VARCHAR(100) DEFAULT '',
  cantidad DECIMAL(18,4) DEFAULT 0,
  pesototalkg DECIMAL(18,4) DEFAULT 0,
  importe DECIMAL(18,4) DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS master (
  id INT AUTO_INCREMENT PRIMARY KEY,
  fecha DATE NULL,
  hora TIME NULL,
  encargado VARCHAR(100) DEFAULT '',
  cajero VARCHAR(100) DEFAULT '',
  quienautoriza VARCHAR(100) DEFAULT '',
  operacion VARCHAR(255) DEFAULT '',
  monto DECIMAL(18,4) DEFAULT 0,
  memo TEXT NULL,
  folio VARCHAR(60) DEFAULT '',
  cliente VARCHAR(250) DEFAULT '',
  clavecliente INT DEFAULT 0,
  origen VARCHAR(100) NULL,
  idcaja INT DEFAULT 0,
  idempresa INT DEFAULT 0,
  idbodega INT DEFAULT 0,
  idcajero INT DEFAULT 0,
  idrespturno INT DEFAULT 0,
  seleccionado VARCHAR(10) DEFAULT '',
  transferido TINYINT DEFAULT 0,
  fechatransferidotpv DATETIME NULL,
  idcorte INT DEFAULT 0,
  idcortefinal INT DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS documentos (
  id INT AUTO_INCREMENT PRIMARY KEY,
  tipocomprobante VARCHAR(5) DEFAULT '',
  tipodedocumento VARCHAR(60) DEFAULT '',
  versioncfd VARCHAR(10) DEFAULT '',
  demo TINYINT DEFAULT 0,
  estatus TINYINT DEFAULT 1,
  fechacancel DATETIME NULL,
  serie VARCHAR(25) DEFAULT '',
  folio VARCHAR(40) DEFAULT '',
  incluir TINYINT DEFAULT 1,
  total DECIMAL(18,4) DEFAULT 0,
  importetotrel DECIMAL(18,4) DEFAULT 0,
  rfc VARCHAR(13) DEFAULT '',
  rfcfactura VARCHAR(13) DEFAULT '',
  foliofiscalcfdi VARCHAR(40) DEFAULT '',
  fechatimbrado DATETIME NULL,
  fecha DATE NULL,
  fechaoriginal DATE NULL,
  horaoriginal TIME NULL,
  idcliente INT DEFAULT 0,
  idempresa INT DEFAULT 0,
  idbodega INT DEFAULT 0,
  idcajafactura INT DEFAULT 0,
  idserie INT DEFAULT 0,
  idcorte INT DEFAULT 0,
  idcortefinal INT DEFAULT 0,
  xmltexto LONGTEXT NULL,
  archivoxml LONGTEXT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS documentos2 LIKE documentos;

CREATE TABLE IF NOT EXISTS ruta_qr_config (
  id INT PRIMARY KEY,
  clave VARBINARY(32) NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ruta_dispositivos (
  id INT AUTO_INCREMENT PRIMARY KEY,
  uuid CHAR(32) NOT NULL,
  empresa INT NOT NULL,
  bodega INT NOT NULL,
  caja INT NOT NULL,
  creado DATETIME DEFAULT CURRENT_TIMESTAMP,
  UNIQUE KEY uuid (uuid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ruta_pedidos (
  id INT AUTO_INCREMENT PRIMARY KEY,
  uuid CHAR(32) NOT NULL,
  datos_hash CHAR(64) NOT NULL,
  dispositivo CHAR(32) NOT NULL,
  recorrido VARCHAR(32) DEFAULT '',
  empresa INT NOT NULL,
  bodega INT NOT NULL,
  caja INT NOT NULL,
  serie INT NOT NULL,
  empleado BIGINT NOT NULL,
  cliente BIGINT DEFAULT 0,
  nombre_cliente VARCHAR(250) DEFAULT '',
  nota VARCHAR(1000) DEFAULT '',
  formulario INT NOT NULL,
  foliounico VARCHAR(60) DEFAULT '',
  latitud DOUBLE NULL,
  longitud DOUBLE NULL,
  total DECIMAL(18,4) DEFAULT 0,
  estado VARCHAR(20) NOT NULL DEFAULT 'preparando',
  creado DATETIME DEFAULT CURRENT_TIMESTAMP,
  UNIQUE KEY uuid (uuid),
  KEY vendedor (empresa, bodega, empleado, estado)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ruta_pedido_partidas (
  id INT AUTO_INCREMENT PRIMARY KEY,
  pedido CHAR(32) NOT NULL,
  renglon INT NOT NULL,
  codigo VARCHAR(60) DEFAULT '',
  descripcion VARCHAR(255) DEFAULT '',
  cantidad DECIMAL(18,4) DEFAULT 0,
  precio DECIMAL(18,4) DEFAULT 0,
  importe DECIMAL(18,4) DEFAULT 0,
  UNIQUE KEY renglon (pedido, renglon)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ruta_gps_recorridos (
  id INT AUTO_INCREMENT PRIMARY KEY,
  uuid CHAR(32) NOT NULL,
  dispositivo CHAR(32) NOT NULL,
  empresa INT NOT NULL,
  bodega INT NOT NULL,
  caja INT NOT NULL,
  empleado BIGINT NOT NULL,
  inicio_utc DATETIME(3) NULL,
  fin_utc DATETIME(3) NULL,
  actualizado_utc DATETIME(3) NULL,
  UNIQUE KEY uuid (uuid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ruta_gps_puntos (
  id INT AUTO_INCREMENT PRIMARY KEY,
  uuid CHAR(32) NOT NULL,
  recorrido CHAR(32) NOT NULL,
  dispositivo CHAR(32) NOT NULL,
  empleado BIGINT NOT NULL,
  fix_time_utc DATETIME(3) NULL,
  server_time_utc DATETIME(3) NULL,
  latitud DOUBLE NOT NULL,
  longitud DOUBLE NOT NULL,
  altitud DOUBLE NULL,
  velocidad_mps DOUBLE NULL,
  rumbo DOUBLE NULL,
  precision_m DOUBLE NULL,
  proveedor VARCHAR(20) DEFAULT '',
  UNIQUE KEY uuid (uuid),
  KEY recorrido (recorrido)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ruta_visitas (
  id INT AUTO_INCREMENT PRIMARY KEY,
  uuid CHAR(32) NOT NULL,
  recorrido CHAR(32) NOT NULL,
  dispositivo CHAR(32) NOT NULL,
  empresa INT NOT NULL,
  bodega INT NOT NULL,
  caja INT NOT NULL,
  empleado BIGINT NOT NULL,
  cliente BIGINT DEFAULT 0,
  nombre_cliente VARCHAR(250) DEFAULT '',
  metodo VARCHAR(10) DEFAULT '',
  pedido CHAR(32) DEFAULT '',
  fecha_utc DATETIME(3) NULL,
  latitud DOUBLE NULL,
  longitud DOUBLE NULL,
  precision_m DOUBLE NULL,
  fecha_cierre_utc DATETIME(3) NULL,
  cierre_recibido_utc DATETIME(3) NULL,
  cierre_latitud DOUBLE NULL,
  cierre_longitud DOUBLE NULL,
  cierre_precision_m DOUBLE NULL,
  cierre_punto CHAR(32) NOT NULL DEFAULT '',
  con_pedido TINYINT DEFAULT 0,
  duracion_segundos INT NULL,
  UNIQUE KEY uuid (uuid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ruta_clientes_ubicacion (
  id INT AUTO_INCREMENT PRIMARY KEY,
  cliente BIGINT NOT NULL,
  nombre_cliente VARCHAR(250) DEFAULT '',
  latitud DOUBLE NULL,
  longitud DOUBLE NULL,
  precision_m DOUBLE NULL,
  fecha_utc DATETIME(3) NULL,
  registrado_utc DATETIME(3) NULL,
  empleado BIGINT DEFAULT 0,
  empresa INT DEFAULT 0,
  bodega INT DEFAULT 0,
  visita CHAR(32) DEFAULT '',
  UNIQUE KEY cliente (cliente)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
